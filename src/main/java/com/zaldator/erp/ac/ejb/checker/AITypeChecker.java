/*
 * Keeps the creditorcode and debtorcode tables in step with entities of modules that the cache
 * registers under "ac_aiType", and blocks deleting such an entity while other tables still
 * reference it. After a save, the row keyed by module name and entity id is deleted and written
 * again from the entity's main data. After a delete, that row is removed. Before a delete, tables
 * with a creditorType or debtorType column are found from information_schema and probed with one
 * UNION ALL query. The first row that query returns becomes the foreign-key message.
 */
package com.zaldator.erp.ac.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.curd.SqlTableCurdEAO;
import com.zaldator.core.ejb.eao.curd.StDeleteParam;
import com.zaldator.core.ejb.eao.curd.StUpdateParam;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.meta.aitype.AIType;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;

import java.sql.SQLException;

public class AITypeChecker {

  @EntityCheck(range = CheckRange.AFTER, type = CheckType.SAVE)
  public CheckMsg updateAIType(SeSaveParam param) {

    // No message is ever built, so these after-save and after-delete hooks never fail the action
    // through a message; errors from the writes are rethrown unchecked so the action fails.
    final CheckMsg msg = null;

    String moduleName = param.getModule();
    // The module name is the cache key, so entities of modules with no AIType entry skip both
    // table writes.
    AIType aiType = (AIType) CawCache.getObject("ac_aiType", moduleName);

    if (aiType != null) {

      final SqlTableCurdEAO curdEAO = new SqlTableCurdEAO();

      // The creditor and debtor tests are independent ifs, so a type that is both gets a row in
      // each table.
      if (aiType.isCreditorType()) {
        String tableName = "creditorcode";
        updateAIType(param, curdEAO, tableName, aiType);
      }

      if (aiType.isDebtorType()) {
        String tableName = "debtorcode";
        updateAIType(param, curdEAO, tableName, aiType);
      }

    }

    return msg;
  }

  @EntityCheck(range = CheckRange.AFTER, type = CheckType.DELETE)
  public CheckMsg deleteAIType(SeDeleteParam param) {

    final CheckMsg msg = null;

    String moduleName = param.getModule();
    AIType aiType = (AIType) CawCache.getObject("ac_aiType", moduleName);

    if (aiType != null) {

      final SqlTableCurdEAO curdEAO = new SqlTableCurdEAO();
      // This condition matches the row that updateAIType writes for the same module and entity id.
      String cond = " AIType = '" + moduleName + "' and id = " + param.getEntityId();

      if (aiType.isCreditorType()) {
        String tableName = "creditorcode";
        deleteAIType(curdEAO, tableName, cond);
      }

      if (aiType.isDebtorType()) {
        String tableName = "debtorcode";
        deleteAIType(curdEAO, tableName, cond);
      }

    }

    return msg;
  }

  /**
   * Reads row 1 of the main data and turns the save into a delete followed by an insert, so new
   * and edited entities take the same path.
   */
  public void updateAIType(SeSaveParam param, SqlTableCurdEAO curdEAO, String tableName, AIType aiType) {

    SqlEntity entity = param.getSqlEntity();
    SqlTable main = entity.getMainData();
    long id = entity.getMainData().getLong(1,"id");
    String moduleName = param.getModule();
    String cond = " AIType = '" + moduleName + "' and id = " + id;

    // Removing the old row first keeps one row per module and id when an existing entity is saved
    // again.
    deleteAIType(curdEAO, tableName, cond);

    SqlTable table = curdEAO.getEmptyTable(tableName);
    int rec = table.addRow();
    table.setValue(rec, "beId", main.getLong(1,"beId"));
    table.setValue(rec, "id", id);
    table.setValue(rec, "code", main.getValueStr(1,"code"));
    table.setValue(rec, "desc", main.getValueStr(1,"desc"));
    table.setValue(rec, "AIType", moduleName);
    // The label is looked up in the sys_en catalogue and stored as fixed text.
    table.setValue(rec, "AITypeMess", CawGlobal.getMess(MessLib.sys_en, aiType.getMessCode()));

    // i18nField is copied only when both the target table and the main data have that column.
    if (table.isFieldExist("i18nField") && main.isFieldExist("i18nField"))  {
      table.setValue(rec, "i18nField", main.getValue(1,"i18nField"));
    }

    StUpdateParam stSaveparam = new StUpdateParam();
    stSaveparam.setTableName(tableName);
    stSaveparam.setData(table);
    stSaveparam.setFields(table.getFieldsName());
    try {
      curdEAO.save(stSaveparam);
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Removes every row that matches the condition; SQL errors are rethrown unchecked.
   */
  public void deleteAIType(SqlTableCurdEAO curdEAO, String tableName, String cond) {
    StDeleteParam stDelParam = new StDeleteParam();
    stDelParam.setTableName(tableName);
    stDelParam.setSimpleCond(cond);
    try {
      curdEAO.delete(stDelParam);
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Before-delete check; returning null lets the delete go on.
   */
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.DELETE)
  public CheckMsg checkAICodeFk(SeDeleteParam param) {
    CheckMsg msg = null;

    String moduleName = param.getModule();
    AIType aiType = (AIType) CawCache.getObject("ac_aiType", moduleName);
    if (aiType == null) {
      return msg;
    }

    long deleteId = param.getEntityId();

    //get all table with debtorType or creditorType
    SqlTable fkTables = CawDs.getResult("select TABLE_NAME from information_schema.columns where TABLE_SCHEMA= (select database()) and COLUMN_NAME IN ('creditorType', 'debtorType') and TABLE_NAME not like '%!_!_v' escape '!' group by TABLE_NAME;");
    if (fkTables == null || fkTables.size() <= 0) {
      return msg;
    }

    //union sql statement
    StringBuffer chkSql = new StringBuffer();
    boolean hasSql = false;
    for (int i : fkTables) {
      String tableName = fkTables.getValueStr(i, "TABLE_NAME");
      // Column tests use the data dictionary, so tables it does not know are skipped.
      DdTable ddt = CawGlobal.getDDTable(tableName);
      if (ddt == null) {
        continue;
      }
      // Creditor references are matched through venId and debtor references through cusId. A table
      // needs the type column and the id column for its branch to apply.
      if (aiType.isCreditorType() && ddt.getColumn().containsKey("creditorType") && ddt.getColumn().containsKey("venId")) {
        // hasSql puts " union all " before every select except the first.
        if (hasSql) {
          chkSql.append(" union all ");
        }
        chkSql.append(" select 'venId' as columnField, '" + tableName + "' as tableName from " + tableName + " where "
            + "creditorType = '" + aiType.getModule() + "' and venId = " + deleteId + " ");
        hasSql = true;
      }
      if (aiType.isDebtorType() && ddt.getColumn().containsKey("debtorType") && ddt.getColumn().containsKey("cusId")) {
        if (hasSql) {
          chkSql.append(" union all ");
        }
        chkSql.append(" select 'cusId' as columnField, '" + tableName + "' as tableName from " + tableName + " where "
            + "debtorType = '" + aiType.getModule() + "' and cusId = " + deleteId + " ");
        hasSql = true;
      }
    }

    // The buffer stays empty when no table qualifies, so no query runs.
    if (chkSql.toString().isEmpty()) {
      return msg;
    }

    SqlTable chkResult = CawDs.getResult(chkSql.toString());
    if (chkResult == null || chkResult.size() <= 0) {
      return msg;
    }

    // Only the first returned row names the blocking table and column.
    msg = MacCheckerUtil.getFkMsg(param, chkResult.getValueStr(1, "tableName"), chkResult.getValueStr(1, "columnField"));
    return msg;
  }
}
