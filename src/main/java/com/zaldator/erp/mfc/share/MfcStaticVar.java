/*
 * Shared string constants for this module; the nested path is appName joined with
 * "/MfcSearchSlave", giving "ce01_mfc/MfcSearchSlave".
 */
package com.zaldator.erp.mfc.share;

public class MfcStaticVar {

  public static final String appName = "ce01_mfc";
  public static final String mfcFormulaMaps = "mfc_mfcFormulaMaps";
  
  public static class MFCSLAVE {
    public static final String MfcSearchSlave = appName + "/MfcSearchSlave";
  }
}
