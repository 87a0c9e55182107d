/*
 * Holds the string constants shared across the root module: the appName prefix used to build
 * service lookup names, the Root prefix used to build REST paths, and a few key strings. Nested
 * classes group these names by kind, so callers refer to them as, for example,
 * RootStaticVar.RootEJB.BarcodeEJB.
 */
package com.zaldator.erp.root.share;

public class RootStaticVar {

  public static final String appName = "ce01_root";

  public static final String Root = "erp/root";
  public static final String rootInterfaces = "root_interfaces";

  public static final String qrCode = "root_qrCode";
  public static final String barcodeList = "erp_barcodeList";
  public static final String recordCode = "root_recordCode";

  public static class RootEJB {

    /**
     * Each name is appName, a slash and the bean name; for example, this one is
     * ce01_root/MassMailEJB.
     */
    public static final String MassMailEJB = appName + "/MassMailEJB";
    public static final String RootConfigEJB = appName + "/RootConfigEJB";
    public static final String BarcodeEJB = appName + "/BarcodeEJB";
    public static final String QrCodeEJB = appName + "/QrCodeEJB";
    public static final String CommonEJB = appName + "/CommonEJB";
  }

  public static class Interfaces {

    public static final String MassMailHandler = "com.zaldator.erp.root.share.interfaces.MassMailHandler";
  }

  public static class RootSLAVE {

    public static final String RootSearchSlave = appName + "/RootSearchSlave";
    public static final String TableColumnSearchSlave = appName + "/TableColumnSearchSlave";
  }

  public static class RootRESTFUL {

    /**
     * Each path is Root plus a segment, for example erp/root/barcode, and serves as a class-level
     * JAX-RS path.
     */
    public static final String barcode = Root + "/barcode";
    public static final String qrCode = Root + "/qrCode";
    public static final String common = Root + "/common";
  }

}
