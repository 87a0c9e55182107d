/*
 * Looks up the batch bean through JNDILocator by its constant lookup name and returns null when
 * the lookup throws NamingException.
 */
package com.zaldator.erp.pexp.share.lib;

import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.pexp.share.PexpStaticVar;
import com.zaldator.erp.pexp.share.interfaces.local.PexpBatchGenJLLocal;

import javax.naming.NamingException;

public class PexpEJBLib {
  public static PexpBatchGenJLLocal getPexpBatchGenJLEJB() {
    try {
      return JNDILocator.getInstance()
          .lookupEJB(PexpStaticVar.PrepaidEJB.PexpBatchGenJLEJB, PexpBatchGenJLLocal.class);
    } catch (NamingException ex) {
      // The exception is printed and not rethrown, so callers must check the result for null.
      ex.printStackTrace();
    }
    return null;
  }
}
