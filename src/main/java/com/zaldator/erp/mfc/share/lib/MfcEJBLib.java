/*
 * Looks up the module's local bean through JNDILocator under the literal name "ce01_mfc/mfc". On
 * NamingException it prints the stack trace and returns null, so callers must check the result.
 */
package com.zaldator.erp.mfc.share.lib;

import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.mfc.share.interfaces.local.MfcLocal;

import javax.naming.NamingException;

public class MfcEJBLib {

  public static MfcLocal getMfcEJB() {

    try {
      return JNDILocator.getInstance().lookupEJB("ce01_mfc/mfc", MfcLocal.class);
    } catch (final NamingException e) {
      e.printStackTrace();
    }
    return null;
  }

}
