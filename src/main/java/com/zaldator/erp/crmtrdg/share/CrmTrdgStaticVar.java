/*
 * Constant strings for this module, including the search slave name that the multiqu search setup
 * attaches.
 */
package com.zaldator.erp.crmtrdg.share;

public class CrmTrdgStaticVar {
    public static final String appName = "ce01_crmtrdg";
    public static final String Bom = "erp/crmtrdg";

    public static class SearchSLAVE {
        public static final String multiquSearchSlave="ce01_crmtrdg/MultiQuSearchSlave";
    }
}
