/*
 * After each read, two entity checks look at the query definition held in the SqlEntity and
 * register a row handler class on it when the query can return customer or product data. Both
 * checks call addCusrnpDataGuard with the module and table name to look for. A simple query
 * (struct true) is matched by the table names in query_table and gets CusrnpEbiQueryRowHandler.
 * Any other query is matched through its query_output columns and gets
 * CusrnpEbiComQueryRowHandler. A class name is added to query_handler only if it is not already
 * there.
 */
package com.zaldator.erp.cusrnp.ejb.checker;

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

public class CusrnpEbiQueryChecker {

    /**
     * Read check with order 1 that guards the cus module and table.
     */
    @EntityCheck(range = CheckRange.AFTER, type = { CheckType.READ }, checkOrder = 1)
    public CheckMsg addCustomerDataGuard(SeReadParam param) {
        SqlEntity entity = param.getSqlEntity();
        String checkModuleName = "cus";          //Module name
        String checkTableName = "cus";            //table name
        addCusrnpDataGuard(entity, checkModuleName, checkTableName);
                
        // Returning null produces no check message.
        return null;
    }

    /**
     * Read check with order 2 that applies the same test to the pro module and table.
     */
    @EntityCheck(range = CheckRange.AFTER, type = { CheckType.READ }, checkOrder = 2)
    public CheckMsg addAccessibleProDataGuard(SeReadParam param) {
        SqlEntity entity = param.getSqlEntity();
        String checkModuleName = "pro";          //Module name
        String checkTableName = "pro";            //table name
        addCusrnpDataGuard(entity, checkModuleName, checkTableName);       
        return null;
    }

    // Adds the row handler to the query when it touches the checked table or a lookup into the checked module
    private void addCusrnpDataGuard(SqlEntity entity, String checkModuleName, String checkTableName) {
        String cusrnpEbiQueryRowHandler = "com.zaldator.erp.cusrnp.share.handler.CusrnpEbiQueryRowHandler";
        String cusrnpEbiComQueryRowHandler = "com.zaldator.erp.cusrnp.share.handler.CusrnpEbiComQueryRowHandler";

        if (entity != null) {
            boolean hasCheckKey = false;
            // The struct flag in main row 1 picks the path: true matches on query_table names,
            // false inspects each output column.
            boolean isSimple = entity.getMainData().getBoolean(1, "struct");
            if (isSimple) {
                SqlTable query_table = entity.getData("query_table");
                // SqlTable rows are 1-based here, so the loop runs from 1 to size inclusive.
                for (int i = 1; i <= query_table.size(); i++) {
                    String tableName = query_table.getString(i, "tableName");
                    // This is an exact, case-sensitive match, and one matching table is enough.
                    if (tableName.equals(checkTableName)) {
                        hasCheckKey = true;
                        break;
                    }
                }
                if (hasCheckKey) {
                    SqlTable query_handler = entity.getData("query_handler");
                    boolean isExistHandler = false;
                    // Searching by class name first means a repeat run on the same entity does not
                    // add a second handler row.
                    for (int i = 1; i <= query_handler.size(); i++) {
                        String className = query_handler.getString(i, "className");
                        if (cusrnpEbiQueryRowHandler.equals(className)) {
                            isExistHandler = true;
                            break;
                        }
                    }
                    if (!isExistHandler) {
                        // addRow returns the new row's index, which is then used to set its class
                        // name.
                        int i = query_handler.addRow();
                        query_handler.setString(i, "className", cusrnpEbiQueryRowHandler);
                    }
                }
            } else {
                SqlTable query_output = entity.getData("query_output");
                for (int i = 1; i <= query_output.size(); i++) {
                    String tableName = query_output.getString(i, "tableName");
                    String colName = query_output.getString(i, "colName");

                    // A column is skipped if its table has no data-dictionary entry or if its name
                    // is not in that table's column map.
                    DdTable ddTable = CawGlobal.getDDTable(tableName);

                    if (ddTable != null) {
                        Map<String, DdColumn> cols = ddTable.getColumn();

                        if (cols != null && cols.containsKey(colName)) {
                            // Selecting the checked table's id column counts at once, for example
                            // tableName cus with colName id for the cus check.
                            if (tableName.equals(checkTableName) && colName.equals("id")) {
                                hasCheckKey = true;
                            } else {
                                DdColumn col = cols.get(colName);

                                // Skip-access columns are ignored. Any other column counts only if
                                // its default pattern is a LookupPattern whose code finds a cached
                                // StSearchInfo with a non-empty access module equal to the checked
                                // module.
                                if (!col.isSkipAccess()) {
                                    CawPattern pattern = CawGlobal.getPattern(col.getDefPattern());

                                    if (pattern != null && pattern instanceof LookupPattern) {
                                        String subLookupType = ((LookupPattern) pattern).getCode();
                                        StSearchInfo subSearch = (StSearchInfo) CawCache.getObject(StSearchInfo.CACHE_KEY, subLookupType);

                                        if (subSearch != null && !StringLib.isEmpty(subSearch.getAccessModule())) {
                                            // The loop goes on after a match, and hasCheckKey only
                                            // ever changes from false to true.
                                            if (subSearch.getAccessModule().equals(checkModuleName))
                                                hasCheckKey = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // The column path registers the other handler class, CusrnpEbiComQueryRowHandler,
                // with the same duplicate check.
                if (hasCheckKey) {
                    SqlTable query_handler = entity.getData("query_handler");
                    boolean isExistHandler = false;
                    for (int i = 1; i <= query_handler.size(); i++) {
                        String className = query_handler.getString(i, "className");
                        if (cusrnpEbiComQueryRowHandler.equals(className)) {
                            isExistHandler = true;
                            break;
                        }
                    }
                    if (!isExistHandler) {
                        int i = query_handler.addRow();
                        query_handler.setString(i, "className", cusrnpEbiComQueryRowHandler);
                    }
                }
            }
        }
    }
}
