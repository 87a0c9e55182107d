/*
 * Looks up two local session beans through the shared JNDI locator, one static method per bean,
 * each under a fixed name. A failed lookup prints its stack trace and yields null instead of
 * throwing, so callers must check for null.
 */
package com.zaldator.erp.trdgac.ejb.checker;

import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.trdgac.share.interfaces.local.SiGenRecLocal;
import com.zaldator.erp.trdgac.share.interfaces.local.SoGenRecLocal;

import javax.naming.NamingException;

public class StockAddInCheckUtil {
  public static SoGenRecLocal getSoGenRecEJB() {
    SoGenRecLocal search = null;
    try {
      search = JNDILocator.getInstance()
          .lookupEJB("ce01_trdgac/SoGenRecEJB",SoGenRecLocal.class);
    } catch (NamingException e) {
      e.printStackTrace();
    }
    // A NamingException leaves search null, so the caller gets null rather than an exception.
    if(search == null) {
      return null;
    }else {
      return search;
    }

  }

  public static SiGenRecLocal getSiGenRecEJB() {
    SiGenRecLocal search = null;
    try {
      search = JNDILocator.getInstance()
          .lookupEJB("ce01_trdgac/SiGenRecEJB",SiGenRecLocal.class);
    } catch (NamingException e) {
      e.printStackTrace();
    }
    if(search == null) {
      return null;
    }else {
      return search;
    }

  }

}
