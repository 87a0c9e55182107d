/*
 * Runs after a query definition is read and adds a row-handler class name to the query's handler
 * table when the query touches a guarded table. Two checks run in order, first for "ven" and then
 * for "pro", and share one routine. Simple queries need only a matching tableName in query_table
 * and get VenrnpEbiQueryRowHandler. Other queries have each output column examined and get
 * VenrnpEbiComQueryRowHandler. A handler is added only when its class name is not already present,
 * so a query matching both checks still holds one row per handler.
 */
package com.zaldator.erp.venrnp.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.pattern.CawPattern;
import com.zaldator.core.share.meta.pattern.LookupPattern;
import com.zaldator.core.share.meta.search.StSearchInfo;
import com.zaldator.core.share.server.CawGlobal;

import java.util.Map;

public class VenrnpEbiQueryChecker {

  @EntityCheck(range = CheckRange.AFTER, type = CheckType.READ, checkOrder = 1)
  public CheckMsg addVenderDataGuard(SeReadParam param) {
    final SqlEntity entity = param.getSqlEntity();
    // The module name and the table name are both "ven" here, so either kind of match triggers
    // this check.
    addVenrnpDataGuard(entity, "ven", "ven");
    return null;
  }

  @EntityCheck(range = CheckRange.AFTER, type = CheckType.READ, checkOrder = 2)
  public CheckMsg addAccessibleProDataGuard(SeReadParam param) {
    final SqlEntity entity = param.getSqlEntity();
    addVenrnpDataGuard(entity, "pro", "pro");
    return null;
  }

  private void addVenrnpDataGuard(SqlEntity entity, String checkModuleName,
      String checkTableName) {

    String venrnpEbiQueryRowHandler = "com.zaldator.erp.venrnp.share.handler.VenrnpEbiQueryRowHandler";
    String venrnpEbiComQueryRowHandler = "com.zaldator.erp.venrnp.share.handler.VenrnpEbiComQueryRowHandler";
    if (entity != null) {

      boolean hasCheckKey = false;
      // The struct flag is read from the first main row, since rows are numbered from 1, as the
      // loops below also assume.
      boolean isSimple = entity.getMainData().getBoolean(1, "struct");

      if (isSimple) {
        SqlTable query_table = entity.getData("query_table");
        for (int i = 1; i <= query_table.size(); i++) {
          String tableName = query_table.getString(i, "tableName");
          // The match is exact, so the name must equal checkTableName character for character.
          if (tableName.equals(checkTableName)) {
            hasCheckKey = true;
            break;
          }
        }

        if (hasCheckKey) {
          SqlTable query_handler = entity.getData("query_handler");
          boolean isExistHandler = false;
          for (int i = 1; i <= query_handler.size(); i++) {
            String className = query_handler.getString(i, "className");
            if (venrnpEbiQueryRowHandler.equals(className)) {
              isExistHandler = true;
              break;
            }
          }
          // Checking first keeps repeated reads, or both checks, from stacking duplicate handler
          // rows.
          if (!isExistHandler) {
            int i = query_handler.addRow();
            query_handler.setString(i, "className", venrnpEbiQueryRowHandler);
          }
        }
        // Simple queries end here and never reach the column scan below.
        return;
      }

      SqlTable query_output = entity.getData("query_output");

      // The scan does not stop at the first match, so every output column is resolved.
      for (int i = 1; i <= query_output.size(); i++) {
        String tableName = query_output.getString(i, "tableName");
        String colName = query_output.getString(i, "colName");

        // Tables missing from the global data dictionary, and columns absent from their table, are
        // skipped without a match.
        DdTable ddTable = CawGlobal.getDDTable(tableName);
        if (ddTable != null) {
          Map<String, DdColumn> cols = ddTable.getColumn();
          if (cols != null && cols.containsKey(colName)) {
            // The guarded table's own id column counts at once, without any pattern lookup.
            if (tableName.equals(checkTableName) && colName.equals("id")) {
              hasCheckKey = true;
            } else {
              DdColumn col = cols.get(colName);
              // Columns flagged to skip access never count.
              if (!col.isSkipAccess()) {
                CawPattern pattern = CawGlobal.getPattern(col.getDefPattern());
                // Only lookup patterns count: the pattern's code picks a cached StSearchInfo whose
                // access module must equal checkModuleName. For example, in the "pro" check a
                // column whose lookup search has access module "pro" counts.
                if (pattern != null && pattern instanceof LookupPattern) {
                  String subLookupType = ((LookupPattern) pattern).getCode();
                  StSearchInfo subSearch = (StSearchInfo) CawCache
                      .getObject(StSearchInfo.CACHE_KEY, subLookupType);
                  if (subSearch != null && !StringLib.isEmpty(subSearch.getAccessModule())
                      && subSearch.getAccessModule().equals(checkModuleName)) {
                    hasCheckKey = true;
                  }
                }
              }
            }
          }
        }
      }

      // Non-simple queries get the Com handler class rather than the one added for simple queries.
      if (hasCheckKey) {
        SqlTable query_handler = entity.getData("query_handler");
        boolean isExistHandler = false;
        for (int i = 1; i <= query_handler.size(); i++) {
          String className = query_handler.getString(i, "className");
          if (venrnpEbiComQueryRowHandler.equals(className)) {
            isExistHandler = true;
            break;
          }
        }
        if (!isExistHandler) {
          int i = query_handler.addRow();
          query_handler.setString(i, "className", venrnpEbiComQueryRowHandler);
        }
      }
    }
  }
}
