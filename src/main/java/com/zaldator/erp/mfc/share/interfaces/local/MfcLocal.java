/*
 * Local interface offering only a version string; MfcEJBLib returns it from a JNDI lookup.
 */
package com.zaldator.erp.mfc.share.interfaces.local;

public interface MfcLocal {

  String getVersion();
}
