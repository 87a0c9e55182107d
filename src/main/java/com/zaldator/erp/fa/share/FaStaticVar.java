/*
 * Constants naming the fixed-asset module and its EJB lookup names, each built by prefixing the
 * module name.
 */
package com.zaldator.erp.fa.share;

public class FaStaticVar {

    public static final String appName = "ce01_fa";
    public static final String Finance = "erp/fa";

    public static class FaEJB {

        public static final String FaBatchGenJLEJB = appName + "/FaBatchGenJLEJB";
        public static final String FaFixedAssetEJB = appName + "/FaFixedAssetEJB";

    }

}
