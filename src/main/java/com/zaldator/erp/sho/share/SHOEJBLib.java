/*
 * Provides a static lookup for the search EJB of this application, returning it through the
 * SearchUtil interface or null when the JNDI lookup fails.
 */
package com.zaldator.erp.sho.share;

import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.sho.share.interfaces.local.SearchUtil;

import javax.naming.NamingException;

public class SHOEJBLib {
  public static SearchUtil getSearchEJB() {
    try {
      // The JNDI name is built the same way as SHOStaticVar.SHOEJB.SHOSearchEJB, so both change
      // together when the application name changes.
      return JNDILocator.getInstance().lookupEJB(SHOStaticVar.appName + "/SHOSearchEJB",
          SearchUtil.class);
    } catch (NamingException e) {
      // A NamingException is printed rather than rethrown, so callers must check for a null return
      // before using the bean.
      e.printStackTrace();
      return null;
    }

  }
}
