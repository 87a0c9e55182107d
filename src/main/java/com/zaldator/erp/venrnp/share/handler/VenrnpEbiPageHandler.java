/*
 * Supplies EBI function rights for the vendor portal. handleEBIFuncRight builds a map that sets
 * every listed report function to false, including format save, load and delete. It returns the
 * map only for vendor portal users and null for everyone else. handleOutputCol makes no change to
 * output columns and returns null.
 */
package com.zaldator.erp.venrnp.share.handler;

import com.zaldator.core.share.ebi.EbiHandler;
import com.zaldator.core.share.ebi.EbiOutputColumn;
import com.zaldator.erp.venrnp.share.util.VenrnPortalUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class VenrnpEbiPageHandler implements EbiHandler {

  @Override
  public Set<String> handleOutputCol(Map<String, EbiOutputColumn> ebiOutputCols,
      Map<String, Object> reportOption) {
    return null;
  }

  @Override
  public Map<String, Boolean> handleEBIFuncRight() {
    Map<String, Boolean> venrnpEBIRight = new HashMap<String, Boolean>();
    venrnpEBIRight.put("toggleRowNo", false);
    venrnpEBIRight.put("toggleGrid", false);
    venrnpEBIRight.put("addCols", false);
    venrnpEBIRight.put("delCols", false);
    venrnpEBIRight.put("autoAdjExcTitle", false);
    venrnpEBIRight.put("autoAdjReset", false);
    venrnpEBIRight.put("statistics", false);
    venrnpEBIRight.put("clearStatistics", false);
    venrnpEBIRight.put("summaryOnly", false);
    venrnpEBIRight.put("summaryFieldsOnly", false);
    venrnpEBIRight.put("dataAnalView", false);
    venrnpEBIRight.put("groupbySetup", false);
    venrnpEBIRight.put("udfFormula", false);
    venrnpEBIRight.put("preview", false);
    venrnpEBIRight.put("pdfPrint", false);
    venrnpEBIRight.put("exportSetup", false);
    venrnpEBIRight.put("sendMail", false);
    venrnpEBIRight.put("previewSepa", false);

    // The format management keys are grouped apart from the rest but are switched off in the same
    // way.
    venrnpEBIRight.put("saveFormat", false);
    venrnpEBIRight.put("loadFormat", false);
    venrnpEBIRight.put("loadOtherFormat", false);
    venrnpEBIRight.put("delFormat", false);

    // Users who are not portal users get null, so this handler switches off no functions for them.
    if (VenrnPortalUtil.isVendorPortalUser()) {
      return venrnpEBIRight;
    }

    return null;
  }
}
