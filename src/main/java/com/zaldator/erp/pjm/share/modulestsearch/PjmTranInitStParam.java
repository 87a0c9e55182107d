/*
 * Holds three search-parameter initializers. Each is bound by the InitStSearchParam annotation to
 * a module name and a search name. Every initializer adds the same four extra fields to the
 * StParameter it receives, in the same order.
 */
package com.zaldator.erp.pjm.share.modulestsearch;

import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.modulestsearch.InitStSearchParam;

public class PjmTranInitStParam {

  @InitStSearchParam(moduleName = "an",
      stSearch = "multipo")
  public static void initPOToANTranParam(StParameter stParameter, SqlEntity master, String tableName,
      String fieldName, int linkFieldIndex) {
    // The same four names are added in the two pi initializers below. A change to one list needs
    // the same change in all three to keep the searches aligned.
    stParameter.addExtraField("pjId");
    stParameter.addExtraField("voId");
    stParameter.addExtraField("costpjId");
    stParameter.addExtraField("costpjIdLevelNo");
  }

  @InitStSearchParam(moduleName = "pi",
      stSearch = "multipo")
  public static void initPOToPITranParam(StParameter stParameter, SqlEntity master, String tableName,
      String fieldName, int linkFieldIndex) {
    stParameter.addExtraField("pjId");
    stParameter.addExtraField("voId");
    stParameter.addExtraField("costpjId");
    stParameter.addExtraField("costpjIdLevelNo");

  }

  /**
   * Same module as the initializer above but bound to a different search name, so both entries can
   * exist for pi.
   */
  @InitStSearchParam(moduleName = "pi",
      stSearch = "multian")
  public static void initGRNToPITranParam(StParameter stParameter, SqlEntity master, String tableName,
      String fieldName, int linkFieldIndex) {
    stParameter.addExtraField("pjId");
    stParameter.addExtraField("voId");
    stParameter.addExtraField("costpjId");
    stParameter.addExtraField("costpjIdLevelNo");
  }
}
