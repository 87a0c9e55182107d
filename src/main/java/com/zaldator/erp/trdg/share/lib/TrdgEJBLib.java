/*
 * Gives static accessors for the trading module's local EJB interfaces, each resolving a fixed
 * JNDI name under the ce01_trdg prefix through JNDILocator. The class holds no state, so every
 * call asks the locator again; whether results are cached depends on JNDILocator. A failed lookup
 * is printed and reported as null rather than thrown, so callers must check the result before use.
 */
package com.zaldator.erp.trdg.share.lib;

import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.trdg.share.interfaces.local.BarcodeSettingLocal;
import com.zaldator.erp.trdg.share.interfaces.local.CommonLocal;
import com.zaldator.erp.trdg.share.interfaces.local.CostLocal;
import com.zaldator.erp.trdg.share.interfaces.local.PapdLocal;
import com.zaldator.erp.trdg.share.interfaces.local.ProPriceLocal;
import com.zaldator.erp.trdg.share.interfaces.local.PurchaseLocal;
import com.zaldator.erp.trdg.share.interfaces.local.QcLocal;
import com.zaldator.erp.trdg.share.interfaces.local.RefCodeLocal;
import com.zaldator.erp.trdg.share.interfaces.local.SalesLocal;
import com.zaldator.erp.trdg.share.interfaces.local.StockLocal;
import com.zaldator.erp.trdg.share.interfaces.local.VenScoreLocal;

import javax.naming.NamingException;

/**
 * Holds only static methods and no fields. The eleven getters share one pattern and differ only in
 * the lookup name and the interface type.
 */
public class TrdgEJBLib {

  public static PurchaseLocal getPurchaseEJB(){
    try {
      // A typo in the name string is not caught at compile time; it surfaces here at runtime as a
      // NamingException.
      return JNDILocator.getInstance().lookupEJB("ce01_trdg/PurchaseEJB", PurchaseLocal.class);
    } catch (NamingException e) {
      // Only NamingException is caught. Its trace goes to standard error, and any other exception
      // from the lookup propagates to the caller.
      e.printStackTrace();
      // A caller that invokes a method directly on this null result gets a NullPointerException
      // away from the lookup that actually failed.
      return null;
    }
  }
  public static SalesLocal getSalesEJB(){
    try {
      return JNDILocator.getInstance().lookupEJB("ce01_trdg/SalesEJB", SalesLocal.class);
    } catch (NamingException e) {
      e.printStackTrace();
      return null;
    }
  }
  public static QcLocal getQcEJB(){
    try {
      return JNDILocator.getInstance().lookupEJB("ce01_trdg/QcEJB", QcLocal.class);
    } catch (NamingException e) {
      e.printStackTrace();
      return null;
    }
  }
  public static BarcodeSettingLocal getBarcodeSettingEJB(){
    try {
      return JNDILocator.getInstance().lookupEJB("ce01_trdg/BarcodeSettingEJB", BarcodeSettingLocal.class);
    } catch (NamingException e) {
      e.printStackTrace();
      return null;
    }
  }
  public static StockLocal getStockEJB(){
    try {
      return JNDILocator.getInstance().lookupEJB("ce01_trdg/StockEJB", StockLocal.class);
    } catch (NamingException e) {
      e.printStackTrace();
      return null;
    }
  }
  public static VenScoreLocal getVenScoreEJB(){
    try {
      return JNDILocator.getInstance().lookupEJB("ce01_trdg/VenScoreEJB", VenScoreLocal.class);
    } catch (NamingException e) {
      e.printStackTrace();
      return null;
    }
  }
  public static PapdLocal getPapdEJB(){
    try {
      return JNDILocator.getInstance().lookupEJB("ce01_trdg/PapdEJB", PapdLocal.class);
    } catch (NamingException e) {
      e.printStackTrace();
      return null;
    }
  }
  public static RefCodeLocal getRefCodeEJB(){
    try {
      return JNDILocator.getInstance().lookupEJB("ce01_trdg/RefCodeEJB", RefCodeLocal.class);
    } catch (NamingException e) {
      e.printStackTrace();
      return null;
    }
  }
  public static CostLocal getCostEJB(){
    try {
      return JNDILocator.getInstance().lookupEJB("ce01_trdg/CostEJB", CostLocal.class);
    } catch (NamingException e) {
      e.printStackTrace();
      return null;
    }
  }
  public static ProPriceLocal getProPriceEJB(){
    try {
      return JNDILocator.getInstance().lookupEJB("ce01_trdg/ProPriceEJB", ProPriceLocal.class);
    } catch (NamingException e) {
      e.printStackTrace();
      return null;
    }
  }
  /**
   * Like every getter above, this returns null when ce01_trdg/CommonEJB cannot be resolved.
   */
  public static CommonLocal getCommonEJB(){
    try {
      return JNDILocator.getInstance().lookupEJB("ce01_trdg/CommonEJB", CommonLocal.class);
    } catch (NamingException e) {
      e.printStackTrace();
      return null;
    }
  }

}
