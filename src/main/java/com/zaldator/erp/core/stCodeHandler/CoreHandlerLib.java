/*
 * Static helpers for search checks: one builds approval, expiry and lock conditions from a
 * parameter map, one prepares an id-only search parameter, one uses that parameter to test whether
 * a single id is found, and one attaches a field locator to a check message. isIdValid depends on
 * initParamter, then appends its own id condition before running the search.
 */
package com.zaldator.erp.core.stCodeHandler;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.localinterface.modules.SearchLocal;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.Operators;
import com.zaldator.core.share.meta.search.SearchResult;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.meta.search.StSearchInfo;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CoreHandlerLib {

  /**
   * Passes an empty search name, so the conditions get no prefix.
   */
  public static List<FormatCond> addMultiSourceApvCond(long beId, Map<String, Object> paramMap,
      List<FormatCond> appendConds) {

    return addMultiSourceApvCond(beId, "", paramMap, appendConds);
  }

  public static List<FormatCond> addMultiSourceApvCond(long beId, String stSearch,
      Map<String, Object> paramMap,
      List<FormatCond> appendConds) {

    return addMultiSourceApvCond(beId, stSearch, paramMap, appendConds, "");
  }

    /**
     * Each flag set in paramMap adds one condition; the list is created only when needed, so a
     * null appendConds comes back null if no flag is set.
     */
    public static List<FormatCond> addMultiSourceApvCond(long beId, String stSearch,
    Map<String, Object> paramMap,
    List<FormatCond> appendConds, String headTableAlis) {

        String srcSt = "";
        if (!StringLib.isEmpty(stSearch)) {
          StSearchInfo stSearchInfo = CawGlobal.getSearchInfo(stSearch);
          if (stSearchInfo != null) {
            srcSt = stSearchInfo.getSrcSt();
          }
        }
        
        // The prefix is added only when the search has a source; with source "src" and alias "h"
        // the field becomes "src.h.status", and with no alias it becomes "src.status".
        String myPreFix = "";
        if (!StringLib.isEmpty(srcSt)) {
          myPreFix = srcSt + "." + (StringLib.isEmpty(headTableAlis) ? "" : headTableAlis + ".");
        }

        if (ConvertLib.toBoolean(paramMap.get("checkApv"))) {
          if (appendConds == null) {
            appendConds = new ArrayList<>();
          }
          appendConds.add(MacUtil.simpleCond(myPreFix + "status", "=", "Y"));
        }

        if (ConvertLib.toBoolean(paramMap.get("checkExpired"))) {
          if (appendConds == null) {
            appendConds = new ArrayList<>();
          }
          // Expired and locked are matched against "0" and approval against "Y", each with an
          // equals operator.
          appendConds.add(MacUtil.simpleCond(myPreFix + "expired", "=", "0"));
        }

        if (ConvertLib.toBoolean(paramMap.get("checkLocked"))) {
          if (appendConds == null) {
            appendConds = new ArrayList<>();
          }
          appendConds.add(MacUtil.simpleCond(myPreFix + "locked", "=", "0"));
        }
        return appendConds;
  }

  /**
   * Builds parameters that return only the id field and skip condition formatting; access, expiry,
   * approval and lock checks come from the caller.
   */
  public static StParameter initParamter(String stSearch, String menuCode, long beId, boolean checkAccess,
      boolean checkExpired, boolean checkApv, boolean checkLocked) {
    StParameter param = new StParameter();
    param.setStSearch(stSearch);
    param.setCheckAccess(checkAccess);
    param.setCheckExpired(checkExpired);
    param.setCheckApv(checkApv);
    param.setCheckLocked(checkLocked);
    param.setIdField_only(true);
    param.setMenu(menuCode);
    param.setFormatCondSkip(true);
    param.addExtraField("id");
    
    // beId is applied only when the search is known and its access module shows the business
    // entity option; otherwise the parameter keeps its default.
    StSearchInfo stSearchInfo = CawGlobal.getSearchInfo(stSearch);
    if (stSearchInfo != null) {
      Module module = CawGlobal.getModule(stSearchInfo.getAccessModule());
      if (module != null && module.showBeOption()) {
        param.setBeId(beId);
      }
    }
    return param;
  }

  public static boolean isIdValid(SearchLocal searchEJB, String stSearch, String menuCode, long id, long beId,
      boolean checkAccess,
      boolean checkExpired, boolean checkApv, boolean checkLocked) {
    boolean valid = false;

    StParameter param = initParamter(stSearch, menuCode, beId, checkAccess, checkExpired, checkApv, checkLocked);

    // Restricts the search to this one id, given to the condition as a string.
    FormatCond cond = new FormatCond();
    cond.setLeftField("id");
    cond.setOperator(Operators.EQUAL.getValue());
    cond.setRightField(ConvertLib.toString(id));
    param.getAppendConds().add(cond);

    SearchResult result = searchEJB.searchData(param);
    SqlTable resultTable = result.getResultTable();

    // A null or empty result table counts as invalid; one or more rows counts as valid.
    if (resultTable != null && resultTable.size() > 0) {
      valid = true;
    }
    return valid;
  }

  public static void addLocator(String tableName, String columnName, CheckMsg msg, long mainId, int row,
      boolean mainTable) {
    MsgLocator locator = new MsgLocator();
    locator.setTableName(tableName);
    locator.setColName(columnName);
    locator.setId(mainId);
    // Only detail-table locators carry a row index; main-table locators point at the record by id
    // alone.
    if (!mainTable) {
      locator.setRow(row);
    }
    msg.addLocators(locator);
  }
}
