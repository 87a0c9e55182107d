/*
 * Holds string constants for bean lookup names and the REST base path, all built from appName and
 * pexp.
 */
package com.zaldator.erp.pexp.share;

public class PexpStaticVar {
  public static final String appName = "ce01_pexp";

  public static final String pexp = "erp/pexp";

  public static class PrepaidEJB {

    /**
     * Each lookup name is appName plus a slash and the bean name, e.g.
     * "ce01_pexp/PexpBatchGenJLEJB".
     */
    public static final String PexpEJB = appName + "/PexpEJB";
    public static final String PexpBatchGenJLEJB = appName + "/PexpBatchGenJLEJB";
  }

  public static class PexpRESTFUL {

    public static final String prepaid = PexpStaticVar.pexp + "/prepaid";
  }

}
