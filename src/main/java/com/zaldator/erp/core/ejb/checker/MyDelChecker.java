/*
 * Blocks deletion of a record in modules matched by "ce01_root" while configured foreign-key
 * definitions find other records that still refer to it. triggerAfter is the before-delete hook
 * and hands off to triggerCheckFK, which reads definitions from MacCheckerUtil.getFkCheck, builds
 * one SQL query per "source" definition from its table and column settings, and runs it against
 * the record's id. Matching rows become JSON entries in a CheckMsg carrying
 * CoreError.FOOTERTARGETFKERROR, returned for the first definition that finds any. When the
 * request flags a multi-flow undo, references from the flow's target modules count only if their
 * header has no multi-flow id.
 */
package com.zaldator.erp.core.ejb.checker;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.EntityLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.entity.BrowseItem;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MultiFlowUtil;

import java.util.List;

public class MyDelChecker {

  /**
   * Marked as an action breaker; returns null for modules not matched by "ce01_root", otherwise
   * whatever triggerCheckFK returns.
   */
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.DELETE, checkOrder = 300, actionBreaker = true)
  public CheckMsg triggerAfter(SeDeleteParam delParam) {
    CheckMsg msg = null;
    if (!MacUtil.matchAppModule(delParam.getModule(), "ce01_root")) return msg;
    msg = triggerCheckFK(delParam);
    if (msg != null) return msg;

    return msg;
  }

  /**
   * Returns null when the id is 0, the main table has no data dictionary entry, or no definition
   * finds a reference; otherwise a message whose JSON lists the referencing rows of the first
   * definition that matched.
   */
  public CheckMsg triggerCheckFK(SeDeleteParam param) {
    long entityId = param.getEntityId();
    if (entityId == 0) return null;
    // beId stays 0 unless the main table has that column and the row exists; it is only echoed
    // into the error JSON.
    long beId = 0;
    DdTable dTable = CawGlobal.getDDTable(param.getModuleInfo().getMainTable());
    if (dTable == null) return null;
    if (dTable.getColumn().containsKey("beId")) {
      SqlTable mainTable = CawDs.getSqlResult("select beId from " + param.getModuleInfo().getMainTable() + " where id = " + entityId);
      if (mainTable != null && mainTable.size() > 0) {
        // SqlTable rows are numbered from 1, so this reads the first row.
        beId = mainTable.getLong(1, "beId");
      }
    }
    // A truthy value under MultiFlowUtil.multiFlowKey in the request JSON marks the delete as
    // undoing a multi-flow.
    boolean undoMultiFlow = ConvertLib.toBoolean(param.getJsonParam().get(MultiFlowUtil.multiFlowKey));
    SqlTable myCheck = MacCheckerUtil.getFkCheck(param.getModuleInfo());
    List<String> skipList = ListLib.newList();
    if (undoMultiFlow) {
      // Each prefix has the form module_target_ and is matched against the start of a definition's
      // checkId; e.g. module "so" with target "dn" gives "so_dn_".
      List<String> tarList = MultiFlowUtil.getTarModuleList(param.getModule());
      for (String tarModule : tarList) {
        skipList.add(param.getModule() + "_" + tarModule + "_");
      }
    }
    if (myCheck != null && myCheck.size() > 0) {
      // One message object serves all definitions and is filled in and returned only once errors
      // exist.
      CheckMsg msg = CheckMsgLib.createMsg(CoreError.FOOTERTARGETFKERROR);
      JSONArray errors = new JSONArray();
      StringBuffer sql = new StringBuffer();
      for (int i = 1; i <= myCheck.size(); i++) {
        sql = new StringBuffer();
        // Definitions whose chkType is not "source" build no query but still reach the errors test
        // below.
        String chkType = myCheck.getString(i, "chkType").trim();
        if (chkType.equals("source")) {
          // when undoing a multi-flow, references to its target modules only count outside a multi-flow
          boolean skip = false;
          if (undoMultiFlow) {
            String checkId = myCheck.getString(i, "checkId");
            for (String skipStr : skipList) {
              if (checkId.startsWith(skipStr)) {
                skip = true;
                break;
              }
            }
          }
          StringBuffer joinKeyField = new StringBuffer();
          // Key lists are semicolon-separated with optional spaces and paired by position:
          // chkKeyCol "x; y" with refKeyCol "p;q" gives a.x = b.p and a.y = b.q, so refKeyCol
          // needs at least as many entries as chkKeyCol.
          String[] chkKeyField = myCheck.getString(i, "chkKeyCol").split("\\s*;\\s*");
          String[] refKeyField = myCheck.getString(i, "refKeyCol").split("\\s*;\\s*");
          for (int j = 0; j < chkKeyField.length; j++) {
            if (j != 0) joinKeyField.append(" and ");
            joinKeyField.append("a.").append(chkKeyField[j]).append(" = ").append("b.").append(refKeyField[j]);
          }
          // When the referencing table has its own ce01Module column the value is read per row;
          // otherwise the module derived from the table name is emitted as a constant.
          boolean chkMenuCode = false;
          String refModuleName = EntityLib.getTableModule(myCheck.getString(i, "refTable"));
          if (CawGlobal.getDDTable(myCheck.getString(i, "refTable")) != null && CawGlobal.getDDTable(myCheck.getString(i, "refTable")).getColumn().containsKey("ce01Module"))
            chkMenuCode = true;
          // refFieldList holds the columns already selected, so display columns below are not
          // selected twice.
          List<String> refFieldList = ListLib.newList();
          refFieldList.add(myCheck.getString(i, "refField"));
          sql.append("select b.").append(myCheck.getString(i, "refField")).append(" as refNo, ");
          for (String field : refKeyField) {
            sql.append(" b.").append(field).append(",");
            refFieldList.add(field);
          }
          // Extra columns named in refKeyColShowConfig are selected only if new and present in the
          // referencing table's dictionary; the same test is repeated when reading rows, so
          // selected and read columns match.
          List<BrowseItem> items = MacJSONUtil.jsonToList(myCheck.getString(i, "refKeyColShowConfig"), BrowseItem.class);
          DdTable ddt = CawGlobal.getDDTable(myCheck.getString(i, "refTable"));
          if (items != null && items.size() > 0) {
            for (BrowseItem item : items) {
              String itemFieldName = item.getFieldName();
              if (!refFieldList.contains(itemFieldName) && ddt != null && ddt.getColumn().containsKey(itemFieldName)) {
                sql.append(" b.").append(itemFieldName).append(",");
              }
            }
          }
          // The referencing table name is emitted as a string literal column named refTable.
          sql.append(" '");
          sql.append(myCheck.getString(i, "refTable")).append("' as refTable, ")
              .append(chkMenuCode ? " b.ce01Module" : " '" + refModuleName + "' ")
              .append(" as ce01Module, c.").append(myCheck.getString(i, "refMainKeyCol")).append(" as mainCode from ")
              .append(myCheck.getString(i, "refTable"))
              .append(" b, ")
              .append(myCheck.getString(i, "refMainTable"))
              .append(" c where b.")
              .append(myCheck.getString(i, "keyField"))
              .append(" = ")
              .append(entityId);

          if (StringLib.isNotEmpty(myCheck.getString(i, "refCond"))) {
            sql.append(" and ").append(myCheck.getString(i, "refCond"));
          }
          if (StringLib.isNotEmpty(myCheck.getString(i, "refMainCond"))) {
            sql.append(" and ").append(myCheck.getString(i, "refMainCond"));
          }

          // c is the header of the referencing row, joined through refMainField; the exists clause
          // keeps only rows linked by the key columns to a srcTable row whose chkField equals the
          // deleted id and whose id is not 0.
          sql.append(" and c.")
              .append(myCheck.getString(i, "refMainField"))
              .append(" = b.")
              .append(myCheck.getString(i, "refField"))
              .append(" and exists ( select 1 from ")
              .append(myCheck.getString(i, "srcTable"))
              .append(" a where a.id != 0 and ")
              .append(joinKeyField);

          if (StringLib.isNotEmpty(myCheck.getString(i, "chkCond"))) {
            sql.append(" and ").append(myCheck.getString(i, "chkCond"));
          }
          sql.append(" and a.").append(myCheck.getString(i, "chkField")).append(" = ").append(entityId).append(")");
          // For definitions matched by a skip prefix, only references whose header has
          // multiFlowFlowId 0 are reported.
          if(skip){
            sql.append(" and c.multiFlowFlowId = 0");
          }
          SqlTable result = CawDs.getSqlResult(sql.toString());
          if (result != null && result.size() > 0) {
            // Each result row becomes one error entry: the key columns, tranType from ce01Module,
            // tranId from refNo, tranCode from mainCode, plus the display columns.
            for (int k : result) {
              JSONObject errorObj = new JSONObject();
              for (String field : refKeyField) {
                errorObj.put(field, result.getValueStr(k, field));
              }
              errorObj.put("tranType", result.getString(k, "ce01Module"));
              errorObj.put("tranId", result.getLong(k, "refNo"));
              errorObj.put("tranCode", result.getString(k, "mainCode"));
              if (items != null && items.size() > 0) {
                for (BrowseItem item : items) {
                  String itemFieldName = item.getFieldName();
                  if (!refFieldList.contains(itemFieldName) && ddt != null && ddt.getColumn().containsKey(itemFieldName)) {
                    errorObj.put(itemFieldName, result.getValue(k, itemFieldName));
                  }
                }
              }
              errors.add(errorObj);
            }
          }
        }
        // Errors only grow in source definitions, so this returns at the first definition with
        // references and later definitions are not queried.
        if (errors.size() > 0) {
          JSONObject error = new JSONObject();
          error.put("beId", beId);
          error.put("module", param.getModuleInfo());
          error.put("entityId", entityId);
          error.put("data", errors);
          // browseItems carries the raw display configuration of the matching definition alongside
          // its data entries.
          error.put("browseItems", myCheck.getString(i, "refKeyColShowConfig"));
          msg.setJsonStr(error.toJSONString());
          return msg;
        }
      }
    }
    return null;
  }

}
