/*
 * Joins two base strings with a slash to name an EJB and a REST path.
 */
package com.zaldator.erp.consignvehd.share;

public class ConsignvehdStaticVar {

  public static final String appName = "ce01_consignvehd";
  public static final String Trade = "erp/consignvehd";

  public static class ConsignvehdEJB {

    /**
     * Used as the JNDI name by the EJB lookup helper.
     */
    public static final String ConsignvdsEJB = appName + "/" + "ConsignvdsEJB";

  }

  public static class ConsignvehdRESTFUL {

    public static final String consignvds = Trade + "/" + "consignvds";

  }
}
