/*
 * String constants for the module: an application name and a path prefix, from which nested
 * classes build the REST base path, the EJB lookup name and the search slave name by string
 * concatenation.
 */
package com.zaldator.erp.vehd.share;

public class VehdStaticVar {
    /*********************************** Global ************************************/
    public static final String appName = "ce01_vehd";
    /**
     * Prefix for REST paths; VehdRESTFUL.vds appends "/vds" to give "erp/vehd/vds".
     */
    public static final String Trade = "erp/vehd";
    /*********************************** Global ************************************/


    /*********************************** RESTFUL URL *********************************************/
    public static class VehdRESTFUL {
        public static final String vds = Trade + "/vds";
    }
    /*********************************** RESTFUL URL *********************************************/

    public static class VehdEJB {
        /**
         * Resolves to "ce01_vehd/VdsEJB", the name VdsEJBLib hands to the JNDI lookup.
         */
        public static final String VdsEJB = appName + "/VdsEJB";
    }

    public static class VehdSLAVE {
        public static final String vdsSearchSlave = appName + "/VdsSearchSlave";
    }
}
