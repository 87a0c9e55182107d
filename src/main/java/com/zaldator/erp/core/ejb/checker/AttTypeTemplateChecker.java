/*
 * Keeps per-module user-defined columns in step with an attribute type's footer rows, where each
 * row says whether an application module requires the attribute. Before a save, one check
 * validates the table structure where the first column would be added. A later check looks at
 * modules that stop being required: it refuses the save if their existing suffixed columns hold
 * data, and otherwise deletes their registered field definitions through a web service. After the
 * save, missing columns are created. Before a delete, one check refuses while any column is in
 * use, and another removes the field definitions; column names come from getFieldName and the
 * in-use test from chkFieldUsed.
 */
package com.zaldator.erp.core.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.lib.UdfFieldCheckLib;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.lib.WsLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgType;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.restful.base.WsParameter;
import com.zaldator.core.share.restful.base.WsType;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.UdfAttTemplateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;

public class AttTypeTemplateChecker {

  /**
   * Returns null when an earlier check has already failed the save. It only acts on stored records
   * (id above zero), because a new type has no columns yet to drop. A module is handled only if it
   * is required in the stored footer but no longer required in the incoming one.
   */
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 901, actionBreaker = true)
  public CheckMsg checkSaveReference(SeSaveParam param) {
    CheckMsg msg = null;

    if (!param.isPass()) {
      return msg;
    }

    SqlEntity entity = param.getSqlEntity();
    long curAttTypeId = entity.getMainData().getLong(1, "id");
    if (curAttTypeId > 0) {
      String code = entity.getMainData().getString(1, "code");
      String colType = entity.getMainData().getString(1, "colType");
      String colName = MacUtil.getUDFAttFieldName(code);
      // Builds a quoted, comma-separated list for the SQL IN clause, so apps a and b become
      // 'a','b'. An empty list means no module can be affected, so the check passes with null.
      String modules = "";
      List<String> appList = UdfAttTemplateUtil.getAppList();
      for (String moduleName : appList) {
        if (!StringLib.isEmpty(modules)) {
          modules += ",";
        }
        modules += "'" + moduleName + "'";
      }

      if (StringLib.isEmpty(modules)) {
        return msg;
      }
      
      // Sends two statements in one call. The first gives the modules currently required for this
      // type in the database. The second gives the registered field definitions whose code starts
      // with the column name and whose column type matches. The results are read by position, 0
      // and 1.
      StringBuilder sb = new StringBuilder();
      sb.append(" select b.appModule");
      sb.append(" from atttype a, atttypet b");
      sb.append(" where a.id = b.hId");
      sb.append(" and a.id = " + curAttTypeId);
      sb.append(" and b.`required` = 1");
      sb.append(" and b.appModule in (" + modules + ")");
      sb.append(";");

      sb.append(" select id, code, tableSrc");
      sb.append(" from udffield");
      sb.append(" where code like '" + escapeSqlLiteral(colName) + "%'");
      sb.append(" and colType = '" + escapeSqlLiteral(colType) + "'");
      List<SqlTable> results = CawDs.getResults(sb.toString());

      if (results != null && results.size() > 0) {
        SqlTable chkTable = results.get(0);
        SqlTable udfTable = results.get(1);
        // key: table name + "^v^" + field code
        Map<String, Long> udfMap = new HashMap<>();
        for (int rec : udfTable) {
          String key = udfTable.getValueStr(rec, "tableSrc")
              + "^v^"
              + udfTable.getValueStr(rec, "code");
          udfMap.put(key, udfTable.getLong(rec, "id"));
        }

        SqlTable curAtttypet = entity.getData("atttypet");
        // Collects the modules still marked required in the data being saved; those keep their
        // columns, so the loop below skips them.
        List<String> curReqModules = new ArrayList<>();
        if (curAtttypet != null && curAtttypet.size() > 0) {
          for (int row : curAtttypet) {
            if (curAtttypet.getBoolean(row, "required"))
              curReqModules.add(curAtttypet.getString(row, "appModule"));
          }
        }

        for (int rec : chkTable) {
          String appModule = chkTable.getString(rec, "appModule");
          if (curReqModules.contains(appModule)) {
            continue;
          }
          List<String> udfList = UdfAttTemplateUtil.getUdfList(appModule);
          for (String udfModule : udfList) {

            Module module = CawGlobal.getModule(udfModule);
            if (module != null) {
              String moduleMess = module.getMess();
              String mainTable = module.getMainTable();

              // dupCount is the number of suffixed copies of the column in the module's main
              // table. The loop walks from the highest suffix down to A, so 3 gives C, then B,
              // then A; a value of zero or less skips the module.
              int dupCount = ConvertLib.toInteger(module.getParam().get("dupCount"));
              while (dupCount > 0) {
                String fieldName = getFieldName(code, dupCount);
                String mainTableName = module.getMainTable();
                DdTable ddt = CawGlobal.getDDTable(mainTableName);
                // Only columns present in the data dictionary are tested. A column that holds data
                // stops the save at once, before any field of this or any later module is removed.
                if (ddt != null && ddt.getColumn().containsKey(fieldName)) {
                  msg = chkFieldUsed(moduleMess, mainTable, fieldName, colType);
                  if (msg != null) {
                    return msg;
                  } else {
                    String key = mainTable + "^v^" + fieldName;
                    // A removal happens only for a column with a registered field definition. A
                    // failed web-service reply aborts the save with a message naming the field and
                    // the table.
                    if (udfMap.containsKey(key)) {
                      long udfId = udfMap.get(key);
                      String mainTableMessCode = ddt.getMess();
                      HttpResponse response = removeUDFField(udfId, udfModule);
                      if (!WsLib.isResponseOK(response)) {
                        String errorMsg = CawGlobal.getMess("ce01_core.deleteFieldFailInTable")
                            .replace("%1", fieldName)
                            .replace("%2", CawGlobal.getMess(mainTableMessCode));
                        msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, errorMsg);
                        msg.setInfo_desc(errorMsg);
                        return msg;
                      }
                    }
                  }
                }
                dupCount--;
              }
            }
          }
        }
      }
    }
    return msg;
  }

  /**
   * Runs for every footer row marked required. It checks the structure of each linked module's
   * main table only while that table still lacks the A column, which saveUDFField would add. The
   * first non-empty list of structure messages is returned; null means nothing was found.
   */
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 501, actionBreaker=true)
  public List<CheckMsg> checkSaveUDFField(SeSaveParam param) {
    String code = param.getSqlEntity().getMainData().getString(1, "code");
    SqlTable atttypet = param.getSqlEntity().getData("atttypet");
    if (atttypet != null && atttypet.size() > 0) {
      String fieldName = MacUtil.getUDFAttFieldName(code) + "A";
      for (int row : atttypet) {
        String curModuleName = atttypet.getString(row, "appModule");
        if (atttypet.getBoolean(row, "required")) {
          List<String> udfList = UdfAttTemplateUtil.getUdfList(curModuleName);
          for (String udfModule : udfList) {
            Module module = CawGlobal.getModule(udfModule);
            if (module != null) {
              String mainTableName = module.getMainTable();
              DdTable table = CawGlobal.getDDTable(mainTableName);
              if (!table.getColumn().containsKey(fieldName)) {
                List<CheckMsg> msgList = UdfFieldCheckLib.checkTableStruct(mainTableName);
                if (msgList.size() > 0)
                  return msgList;
              }
            }
          }
        }
      }
    }
    return null;
  }

  /**
   * Runs after the save. For each required module whose main table lacks the A column, it asks
   * UdfAttTemplateUtil.saveUDFFild to create the columns for dupCount copies. A true result is
   * treated as a failure, and the module's display text is added to a comma-separated list.
   */
  @EntityCheck(range = CheckRange.AFTER, type = CheckType.SAVE, checkOrder = 21)
  public CheckMsg saveUDFField(SeSaveParam param) {
    SqlTable atttype = param.getSqlEntity().getMainData();
    String code = atttype.getString(1, "code");
    SqlTable atttypet = param.getSqlEntity().getData("atttypet");
    if (atttypet != null && atttypet.size() > 0) {
      boolean showError = false;
      String codeStr = MacUtil.getUDFAttFieldName(code);
      String fieldName = codeStr + "A";
      String editorMess = "";
      for (int row : atttypet) {
        String curModuleName = atttypet.getString(row, "appModule");
        if (atttypet.getBoolean(row, "required")) {
          List<String> udfList = UdfAttTemplateUtil.getUdfList(curModuleName);
          for (String udfModule : udfList) {
            Module module = CawGlobal.getModule(udfModule);
            if (module != null) {
              int dupCount = ConvertLib.toInteger(module.getParam().get("dupCount"));
              String mainTableName = module.getMainTable();
              DdTable table = CawGlobal.getDDTable(mainTableName);
              if (!table.getColumn().containsKey(fieldName)) {
                if (UdfAttTemplateUtil.saveUDFFild(dupCount, mainTableName, atttype, 1)) {
                  showError = true;
                  if (!StringLib.isEmpty(editorMess))
                    editorMess += ",";
                  editorMess += CawGlobal.getMess(module.getMess());
                }
              }
            }
          }
        }
      }
      // Returns one combined message, flagged as passing and typed Info, so it reports the failed
      // tables without failing the check.
      if (showError) {
        String errorMsg = CawGlobal.getMess("ce01_core.createFieldFailInTable").replace("%1",
            codeStr);
        errorMsg = errorMsg.replace("%2", editorMess);
        CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, errorMsg);
        msg.setInfo_desc(errorMsg);
        msg.setPass(true);
        msg.setType(MsgType.Info);
        return msg;
      }
    }
    return null;
  }

  /**
   * Blocks deletion of a type while any suffixed column, in any module that requires it, holds
   * data. The first such column found produces the returned message; otherwise the result is null.
   */
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.DELETE, checkOrder = 101, actionBreaker = true)
  public CheckMsg checkDeleteReference(SeDeleteParam param) {

    CheckMsg msg = null;

    long curAttTypeId = param.getEntityId();

    String modules = "";
    List<String> appList = UdfAttTemplateUtil.getAppList();
    for (String moduleName : appList) {
      if (!StringLib.isEmpty(modules)) {
        modules += ",";
      }
      modules += "'" + moduleName + "'";
    }

    if (StringLib.isEmpty(modules)) {
      return msg;
    }

    StringBuilder sb = new StringBuilder();
    // Reads code and colType for each footer row so that chkFieldUsed can pick the matching
    // emptiness test.
    sb.append(" select a.code, a.colType, b.appModule");
    sb.append(" from atttype a, atttypet b");
    sb.append(" where a.id = b.hId");
    sb.append(" and a.id = " + curAttTypeId);
    sb.append(" and b.`required` = 1");
    sb.append(" and b.appModule in (" + modules + ")");
    sb.append(";");

    SqlTable chkTable = CawDs.getResult(sb.toString());

    if (chkTable != null && chkTable.size() > 0) {
      for (int row : chkTable) {
        String code = chkTable.getString(row, "code");
        String colType = chkTable.getString(row, "colType");
        String appModule = chkTable.getString(row, "appModule");
        List<String> udfList = UdfAttTemplateUtil.getUdfList(appModule);
        for (String udfModule : udfList) {
          Module module = CawGlobal.getModule(udfModule);
          if (module != null) {
            String moduleMess = module.getMess();
            String mainTable = module.getMainTable();

            int dupCount = ConvertLib.toInteger(module.getParam().get("dupCount"));
            while (dupCount > 0) {
              String fieldName = getFieldName(code, dupCount);
              String mainTableName = module.getMainTable();
              DdTable ddt = CawGlobal.getDDTable(mainTableName);
              if (ddt != null && ddt.getColumn().containsKey(fieldName)) {
                msg = chkFieldUsed(moduleMess, mainTable, fieldName, colType);
                if (msg != null) {
                  return msg;
                }
              }
              dupCount--;
            }
          }
        }
      }
    }

    return msg;
  }

  /**
   * Removes the registered field definitions for every required module's suffixed columns. The
   * second query matches fields by the prefix udfAT plus the type code and by the same colType,
   * and removal here does not consult the data dictionary. A failed removal returns an error,
   * while success and the no-op case both return null.
   */
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.DELETE, checkOrder = 901)
  public CheckMsg deleteUDFField(SeDeleteParam param) {
    long id = param.getEntityId();
    String modules = "";
    List<String> appList = UdfAttTemplateUtil.getAppList();
    for (String moduleName : appList) {
      if (!StringLib.isEmpty(modules)) {
        modules += ",";
      }
      modules += "'" + moduleName + "'";
    }

    if (StringLib.isEmpty(modules)) {
      return null;
    }

    StringBuilder sb = new StringBuilder();
    sb.append(" select a.code, b.appModule");
    sb.append(" from atttype a, atttypet b");
    sb.append(" where a.id = b.hId");
    sb.append(" and a.id = " + id);
    sb.append(" and b.`required` = 1");
    sb.append(" and b.appModule in (" + modules + ")");
    sb.append(";");

    sb.append(" select a.id, a.code, a.tableSrc");
    sb.append(" from udffield as a, atttype as b");
    sb.append(" where a.code like CONCAT('udfAT',b.`code`,'%')");
    sb.append(" and a.colType = b.colType");
    sb.append(" and b.id = " + id);
    List<SqlTable> results = CawDs.getResults(sb.toString());

    if (results != null && results.size() > 0) {
      SqlTable chkTable = results.get(0);
      SqlTable udfTable = results.get(1);
      Map<String, Long> udfMap = new HashMap<>();
      for (int rec : udfTable) {
        String key = udfTable.getValueStr(rec, "tableSrc")
            + "^v^"
            + udfTable.getValueStr(rec, "code");
        udfMap.put(key, udfTable.getLong(rec, "id"));
      }
      for (int rec : chkTable) {
        String code = chkTable.getString(rec, "code");
        String appModule = chkTable.getString(rec, "appModule");
        List<String> udfList = UdfAttTemplateUtil.getUdfList(appModule);
        for (String udfModule : udfList) {
          Module module = CawGlobal.getModule(udfModule);
          if (module != null) {
            String moduleMess = module.getMess();
            String mainTable = module.getMainTable();

            int dupCount = ConvertLib.toInteger(module.getParam().get("dupCount"));
            while (dupCount > 0) {
              String fieldName = getFieldName(code, dupCount);
              String key = mainTable + "^v^" + fieldName;
              if (udfMap.containsKey(key)) {
                long udfId = udfMap.get(key);
                HttpResponse response = removeUDFField(udfId, udfModule);
                if (!WsLib.isResponseOK(response)) {
                  String errorMsg = CawGlobal.getMess("ce01_core.deleteFieldFailInTable")
                      .replace("%1", fieldName)
                      .replace("%2", CawGlobal.getMess(moduleMess));
                  CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, errorMsg);
                  msg.setInfo_desc(errorMsg);
                  return msg;
                }
              }

              dupCount--;
            }
          }
        }
      }
    }

    return null;
  }

  /**
   * Doubles backslashes and single quotes so the value can sit inside a quoted SQL literal; O'Neil
   * becomes O''Neil. Null passes through as null.
   */
  private static String escapeSqlLiteral(String value) {
    if (value == null) {
      return null;
    }
    return value.replace("\\", "\\\\").replace("'", "''");
  }

  /**
   * Appends A, B or C to the base column name for counts 1, 2 and 3. Every other count, including
   * values above 3, falls back to A.
   */
  private String getFieldName(String code, int count) {
    String columnName = MacUtil.getUDFAttFieldName(code);
    String suffix = "A";
    if (count == 2) {
      suffix = "B";
    } else if (count == 3) {
      suffix = "C";
    }
    return columnName + suffix;
  }

  /**
   * Picks a test for a non-default value based on the column type: numeric kinds compare with 0,
   * dates with '19000101', and text kinds with the empty string. An unrecognised colType leaves
   * the condition empty, so no query runs and null is returned, meaning the column counts as
   * unused.
   */
  private CheckMsg chkFieldUsed(String moduleMess, String tableName, String fieldName,
      String colType) {
    CheckMsg msg = null;
    String cond = "";
    switch (colType) {
      case "lookup":
      case "boolean":
      case "number":
        cond = fieldName + " != 0 ";
        break;
      case "date":
        cond = fieldName + " != '19000101' ";
        break;
      case "string":
      case "text":
      case "image":
        cond = fieldName + " != '' ";
        break;
    }

    if (!StringLib.isEmpty(cond)) {

      StringBuilder sb = new StringBuilder();
      sb.append(" select 1 from " + tableName);
      sb.append(" where " + cond);
      // One matching row is enough to prove the column is in use, so the query stops after the
      // first.
      sb.append(" limit 1");
      SqlTable chkTable = CawDs.getResult(sb.toString());
      if (chkTable != null && chkTable.size() > 0) {
        String mess = CawGlobal.getMess("ce01_core.delModuleUsedAttType").replace("%module%",
            CawGlobal.getMess(moduleMess));
        msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, mess);
        msg.setInfo_desc(mess);
      }
    }
    return msg;
  }

  /**
   * Calls the DELETE web service for one field definition, passing its id and the module code as
   * query parameters. Callers judge success with WsLib.isResponseOK.
   */
  private HttpResponse removeUDFField(long id, String menuCode) {

    WsParameter wsparam = null;

    wsparam = WsLib.createWsParam("udfField/deleteField", WsType.delete);
    wsparam.addQueryParam("fieldId", String.valueOf(id));
    wsparam.addQueryParam("menuCode", menuCode);

    return WsLib.callWs(wsparam);
  }
}
