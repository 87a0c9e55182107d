/*
 * Constants from which the module builds its names: appName prefixes the EJB and slave lookup
 * names, PRQ prefixes the REST path, and the rest are a class name and a cache key.
 */
package com.zaldator.erp.prq.share;

public class PrqStaticVar {
    public static final String appName = "ce01_prq";
    public static final String PRQ = "erp/prq";

    public static class PrqEJB{
        public static final String PrqEJB=appName+"/PrqEJB";
    }

    public static class PrqSLAVE{
        public static final String PrqSearchSlave = appName + "/" + "PrqSearchSlave";
    }
    public static class PrqRESTFUL{
        public static final String prq = PRQ + "/prq";
    }

    public static class Interfaces{
        public static final String PrqAllocate="com.zaldator.erp.prq.share.interfaces.PrqAllocate";
    }

    /**
     * Cache namespace in which PrqGenSettingProcessor stores each PrqGenModule, keyed by module
     * name.
     */
    public static final String jPrqGenSetting = "erp_prqGenSetting";
}
