/*
 * Gives static access to the accounting module's local EJBs by JNDI lookup, with one getter per
 * bean interface. Each getter asks the JNDILocator singleton for a name under ce01_ac, passing the
 * expected local interface. This class stores nothing, so every call repeats the lookup. A
 * NamingException is printed and turned into a null return, so callers must check for null before
 * use.
 */
package com.zaldator.erp.ac.share.lib;

import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.ac.share.interfaces.local.AICodeConfigLocal;
import com.zaldator.erp.ac.share.interfaces.local.AcMultiFlowLocal;
import com.zaldator.erp.ac.share.interfaces.local.AcReportLocal;
import com.zaldator.erp.ac.share.interfaces.local.AccountBalLocal;
import com.zaldator.erp.ac.share.interfaces.local.ApLocal;
import com.zaldator.erp.ac.share.interfaces.local.ArLocal;
import com.zaldator.erp.ac.share.interfaces.local.BankRecLocal;
import com.zaldator.erp.ac.share.interfaces.local.ChequeSettingLocal;
import com.zaldator.erp.ac.share.interfaces.local.CommonLocal;
import com.zaldator.erp.ac.share.interfaces.local.JlLocal;
import com.zaldator.erp.ac.share.interfaces.local.JlMultiFlowLocal;
import com.zaldator.erp.ac.share.interfaces.local.PostUnpostLocal;
import com.zaldator.erp.ac.share.interfaces.local.ReRateLocal;
import com.zaldator.erp.ac.share.interfaces.local.VoidUnvoidLocal;
import com.zaldator.erp.ac.share.interfaces.local.VoucherLocal;
import com.zaldator.erp.ac.share.interfaces.local.YearEndVoucherLocal;

import javax.naming.NamingException;

/**
 * Has no fields; every member is static and is called on the class itself.
 */
public class AcEJBLib {

  public static PostUnpostLocal getPostUnpostEJB() {
    try {
      // The name passed here must match the name the bean is bound under in the container; a
      // mismatch shows up only at run time, as the null return below.
      return JNDILocator.getInstance().lookupEJB("ce01_ac/PostUnpostEJB",
          PostUnpostLocal.class);
    } catch (NamingException e) {
      // Only NamingException is caught, and it goes to standard error rather than to the caller;
      // any other exception thrown by the lookup propagates unchanged.
      e.printStackTrace();
      // Null signals a failed lookup, and a caller that uses it without checking fails later with
      // a NullPointerException away from the real cause.
      return null;
    }
  }

  public static VoidUnvoidLocal getVoidUnvoidEJB() {
    try {
      return JNDILocator.getInstance().lookupEJB("ce01_ac/VoidUnvoidEJB",
              VoidUnvoidLocal.class);
    } catch (NamingException e) {
      e.printStackTrace();
      return null;
    }
  }

  public static AcReportLocal getAcReportEJB() {
    try {
      return JNDILocator.getInstance().lookupEJB("ce01_ac/AcReportEJB", AcReportLocal.class);
    } catch (NamingException e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Same lookup-or-null pattern as the getters above; the result is not cached, so each call
   * reaches the locator again.
   */
  public static YearEndVoucherLocal getYearEndVoucherEJB() {
    try {
      return JNDILocator.getInstance().lookupEJB("ce01_ac/YearEndVoucherEJB",
          YearEndVoucherLocal.class);
    } catch (NamingException e) {
      e.printStackTrace();
      return null;
    }
  }

  public static JlLocal getJlEJB() {
    try {
      return JNDILocator.getInstance().lookupEJB("ce01_ac/JlEJB", JlLocal.class);
    } catch (NamingException e) {
      e.printStackTrace();
      return null;
    }
  }

  public static ChequeSettingLocal getChequeSettingEJB() {
    try {
      return JNDILocator.getInstance().lookupEJB("ce01_ac/ChequeSettingEJB",
          ChequeSettingLocal.class);
    } catch (NamingException e) {
      e.printStackTrace();
      return null;
    }
  }

  public static AcMultiFlowLocal getAcMultiFlowEJB() {
    try {
      return JNDILocator.getInstance().lookupEJB("ce01_ac/AcMultiFlowEJB",
          AcMultiFlowLocal.class);
    } catch (NamingException e) {
      e.printStackTrace();
      return null;
    }
  }

  public static JlMultiFlowLocal getJlMultiFlowEJB() {
    try {
      return JNDILocator.getInstance().lookupEJB("ce01_ac/JlMultiFlowEJB",
          JlMultiFlowLocal.class);
    } catch (NamingException e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * The requested type is passed along with the name, so the locator receives the interface the
   * caller expects, VoucherLocal here.
   */
  public static VoucherLocal getVoucherEJB() {
    try {
      return JNDILocator.getInstance().lookupEJB("ce01_ac/VoucherEJB", VoucherLocal.class);
    } catch (NamingException e) {
      e.printStackTrace();
      return null;
    }
  }

  public static BankRecLocal getBankRecEJB() {
    try {
      return JNDILocator.getInstance().lookupEJB("ce01_ac/BankRecEJB", BankRecLocal.class);
    } catch (NamingException e) {
      e.printStackTrace();
      return null;
    }
  }

  public static ArLocal getArEJB() {
    try {
      return JNDILocator.getInstance().lookupEJB("ce01_ac/ArEJB", ArLocal.class);
    } catch (NamingException e) {
      e.printStackTrace();
      return null;
    }
  }

  public static ApLocal getApEJB() {
    try {
      return JNDILocator.getInstance().lookupEJB("ce01_ac/ApEJB", ApLocal.class);
    } catch (NamingException e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * The method name differs from the bound name, which ends in AICodeConfigEJB; renaming the
   * method does not change the name looked up, and the reverse holds too.
   */
  public static AICodeConfigLocal getAiCodeEJB() {
    try {
      return JNDILocator.getInstance().lookupEJB("ce01_ac/AICodeConfigEJB", AICodeConfigLocal.class);
    } catch (NamingException e) {
      e.printStackTrace();
      return null;
    }
  }

  public static CommonLocal getCommonEJB() {
    try {
      return JNDILocator.getInstance().lookupEJB("ce01_ac/CommonEJB", CommonLocal.class);
    } catch (NamingException e) {
      e.printStackTrace();
      return null;
    }
  }

  public static AccountBalLocal getAccountBalEJB() {
    try {
      return JNDILocator.getInstance().lookupEJB("ce01_ac/AccountBalEJB",
          AccountBalLocal.class);
    } catch (NamingException e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Like every getter here, this returns null rather than throwing when the name is not bound, so
   * the caller learns of a missing binding only from the null result and the printed trace.
   */
  public static ReRateLocal getReRateEJB() {
    try {
      return JNDILocator.getInstance().lookupEJB("ce01_ac/ReRateEJB", ReRateLocal.class);
    } catch (NamingException e) {
      e.printStackTrace();
      return null;
    }
  }

}
