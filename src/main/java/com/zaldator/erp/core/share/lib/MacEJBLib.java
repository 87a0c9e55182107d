/*
 * Static accessors that each look up one local EJB interface by name through JNDILocator. Each
 * call performs a fresh lookup, since nothing is cached here. A NamingException is reported and
 * turned into a null return, so callers must check for null before use. The earlier methods print
 * the stack trace, while getFileEJB, getAccPrdEJB and getAttributeEJB log through CawLog.
 */
package com.zaldator.erp.core.share.lib;

import com.zaldator.core.share.localinterface.general.FileLocal;
import com.zaldator.core.share.localinterface.modules.SearchLocal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.share.interfaces.local.AccPrdLocal;
import com.zaldator.erp.core.share.interfaces.local.AttLocal;
import com.zaldator.erp.core.share.interfaces.local.BsRuleLocal;
import com.zaldator.erp.core.share.interfaces.local.ClosedSettingLocal;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.erp.core.share.interfaces.local.MultiFlowLocal;
import com.zaldator.erp.core.share.interfaces.local.ProLocal;
import com.zaldator.erp.core.share.interfaces.local.util.ErpQueryLocal;
import com.zaldator.erp.core.share.interfaces.local.util.ErpTpltLocal;
import com.zaldator.logging.CawLog;

import javax.naming.NamingException;

public class MacEJBLib {

	public static SearchLocal getSearchEJB(){
	    try {
	      // The search and file beans are looked up by bare name; every other bean uses the
	      // ce01_core/ prefix.
	      return JNDILocator.getInstance().lookupEJB("SearchEJB", SearchLocal.class);
	    } catch (NamingException e) {
	      e.printStackTrace();
	      return null;
	    }
	  }

	public static MacSearchLocal getMacSearchEJB(){
		try {
			// Distinct from getSearchEJB: this returns the MacSearchLocal bean registered under
			// ce01_core.
			return JNDILocator.getInstance().lookupEJB("ce01_core/MacSearchEJB", MacSearchLocal.class);
	    } catch (NamingException e) {
	      e.printStackTrace();
	      return null;
	    }
	  }

	public static ErpQueryLocal getQueryEJB(){
		try {
			return JNDILocator.getInstance().lookupEJB("ce01_core/QueryEJB",
					ErpQueryLocal.class);
		} catch (NamingException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static BsRuleLocal getBsRuleEJB(){
	    try {
	      return JNDILocator.getInstance().lookupEJB("ce01_core/BsRuleEJB", BsRuleLocal.class);
	    } catch (NamingException e) {
	      e.printStackTrace();
	      return null;
	    }
	  }


	public static MultiFlowLocal getMultiFlowEJB(){
	    try {
	      return JNDILocator.getInstance().lookupEJB("ce01_core/MultiFlowEJB", MultiFlowLocal.class);
	    } catch (NamingException e) {
	      e.printStackTrace();
	      return null;
	    }
	  }


	public static ProLocal getProEJB(){
	    try {
	      return JNDILocator.getInstance().lookupEJB("ce01_core/ProEJB", ProLocal.class);
	    } catch (NamingException e) {
	      e.printStackTrace();
	      return null;
	    }
	  }

	public static ErpTpltLocal getErpTpltEJB(){
		try {
			// The template bean is registered as TpltEJB, not ErpTpltEJB.
			return JNDILocator.getInstance().lookupEJB("ce01_core/TpltEJB",
					ErpTpltLocal.class);
		} catch (NamingException e) {
			e.printStackTrace();
			return null;
		}
	}


	public static ClosedSettingLocal getClosedSettingEJB(){
		try {
			return JNDILocator.getInstance().lookupEJB("ce01_core/ClosedSettingEJB",
					ClosedSettingLocal.class);
		} catch (NamingException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static FileLocal getFileEJB() {
		try {
			return JNDILocator.getInstance().lookupEJB("FileEJB", FileLocal.class);
		} catch (NamingException e) {
			// From here on, failures go to CawLog instead of standard error, but the null return
			// is the same.
			CawLog.logException(e);
			return null;
		}
  }

	//FINANCE EJB
  public static AccPrdLocal getAccPrdEJB() {
	try {
	  return JNDILocator.getInstance().lookupEJB("ce01_core/AccPrdEJB", AccPrdLocal.class);
	} catch (NamingException e) {
		CawLog.logException(e);
	  return null;
	}
  }

  public static AttLocal getAttributeEJB() {
		try {
		  // The bean is named AttributeEJB while its interface is AttLocal.
		  return JNDILocator.getInstance().lookupEJB("ce01_core/AttributeEJB", AttLocal.class);
		} catch (NamingException e) {
			CawLog.logException(e);
		  return null;
		}
	  }

}
