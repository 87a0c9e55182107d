/*
 * String constants naming the consignment module's services. The application name and module path
 * are joined into an EJB lookup name and a REST base path.
 */
package com.zaldator.erp.consignac.share;

public class ConsignacStaticVar {

    public static final String appName = "ce01_consignac";
    public static final String Consignac = "erp/consignac";
    //======================EJB========================//
    //Service
    public static class ConsignacEJB{
        /**
         * Resolves to "ce01_consignac/ConsignacArEJB", the JNDI name that ConsignAcEJBLib looks
         * up.
         */
        public static final String ConsignacArEJB = appName + "/" + "ConsignacArEJB";
    }


    //======================RESTFUL========================//
    public static class ConsignacRESTFUL{
        public static final String ConsignacAr = Consignac + "/" +"ConsignacAr";

    }


    //======================SLAVE========================//
    public static class ConsignacSLAVE{
    }

    //======================TableName========================//
    public static class TableName{
    }
    
}
