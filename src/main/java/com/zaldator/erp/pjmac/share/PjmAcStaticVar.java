/*
 * Constants shared by the project-accounting code: the application name, the lookup names built
 * from it, and a cache name.
 */
package com.zaldator.erp.pjmac.share;

public class PjmAcStaticVar {

  public static final String appName = "ce01_pjmac";

  public static class ProjectAcEJB {
    public static final String ProjectAcBaseEJB = appName + "/ProjectAcBaseEJB";
    public static final String WorkDoneAcEJB = appName + '/' + "WorkDoneAcEJB";
  }

  public static final String AnalyAndPjmRelationship = "pjmac_aiCode";
}
