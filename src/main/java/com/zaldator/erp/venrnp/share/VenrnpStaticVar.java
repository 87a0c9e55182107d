/*
 * Shared string constants: the application name, a vendor user key, two table names, and the cache
 * name used by a scheduled job.
 */
package com.zaldator.erp.venrnp.share;

public class VenrnpStaticVar {

  public static final String appName = "ce01_venrnp";

  public static final String VenrnpVendorUser = "VenrnpVendorUser";

  public static class TableName {

    public static final String userMain = "userMain";

    public static final String userVenrnpRight = "userVenrnpRight";

  }

  public static class ScheduleJob {

    public static final String accessibleProCache = "venrnpAccessibleProCache";

  }
}
