/*
 * Builds each EJB lookup name and REST path from one shared prefix and a slash. The resource
 * interfaces' class-level @Path values and the bean lookups therefore read one source.
 */
package com.zaldator.erp.trdgac.share;

public class StockAddInStaticVar {

  public static final String appName = "ce01_trdgac";

  // RESTful use
  public static final String StockAddIn = "erp/trdgac";

  public static class StockAddInEJB {

    public static final String StockVoucherEJB = appName + "/" + "JlEJB";
    public static final String SoGenRecEJB = appName + "/" + "SoGenRecEJB";
    public static final String SiGenRecEJB = appName + "/" + "SiGenRecEJB";
    public static final String MerpPhoneEJB = appName + "/" + "MerpPhoneEJB";
  }

  public static class StockAddInRESTFUL {

    /**
     * These resolve to paths such as erp/trdgac/stockVoucher.
     */
    public static final String stockVoucher = StockAddIn + "/" + "stockVoucher";
    public static final String sogenrec = StockAddIn + "/" + "sogenrec";
    public static final String sigenrec = StockAddIn + "/" + "sigenrec";
    public static final String merpPhone = StockAddIn + "/" + "merpPhone";
  }
}
