/*
 * Clears dangling counterparty ids. Each table in the current schema that has a creditorType or
 * debtorType column and a data-dictionary entry is paired with each AIType in the ac_aiType cache.
 * Where a row's type names that AIType's module but its venId or cusId is missing from the
 * module's main table, the id is set to 0. The updates are gathered into one string and run in a
 * single call, nothing runs when the cache does not exist, and run returns 0 in every case.
 */
package com.zaldator.erp.ac.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.meta.aitype.AIType;

import net.sf.ehcache.Ehcache;

public class AITypeFkFix extends DataFixAdapter {

    @Override
    public int run() {

        if (CawCache.isCacheExist("ac_aiType")){
            StringBuilder sb = new StringBuilder();
            Ehcache cache = CawCache.getCache("ac_aiType");

            // max(COLUMN_NAME = 'creditorType') is 1 when any matched column of the table is
            // creditorType, so each table yields one row with two 0/1 flags. Table names ending in
            // two underscores and v are skipped, because the escape '!' makes each _ literal.
            SqlTable fkTables = CawDs.getResult("select TABLE_NAME, max(COLUMN_NAME = 'creditorType') as hasCreditorType, max(COLUMN_NAME = 'debtorType') as hasDebtorType from information_schema.columns where TABLE_SCHEMA= (select database()) and COLUMN_NAME IN ('creditorType', 'debtorType') and TABLE_NAME not like '%!_!_v' escape '!' group by TABLE_NAME;");
            if (fkTables != null && fkTables.size() > 0){
                for (int row: fkTables){
                    String tableName = fkTables.getValueStr(row, "TABLE_NAME");
                    boolean hasCreditorType = "1".equals(fkTables.getValueStr(row, "hasCreditorType"));
                    boolean hasDebtorType = "1".equals(fkTables.getValueStr(row, "hasDebtorType"));
                    DdTable ddt = CawGlobal.getDDTable(tableName);
                    if (ddt != null) {
                        for(Object obKey: cache.getKeys()) {
                            AIType aiType = (AIType) CawCache.getObject("ac_aiType", obKey.toString());
                            String aiModuleName = aiType.getModule();
                            Module aiModule = CawGlobal.getModule(aiModuleName);
                            // An AIType whose module cannot be resolved adds no statement for this
                            // table.
                            if (aiModule != null) {

                                if (hasCreditorType && aiType.isCreditorType()) {
                                    sb.append("update " + tableName + " a set a.venId = 0 where a.creditorType = '" + aiModuleName + "' and a.venId not in (select x.id from " + aiModule.getMainTable() + " x);");
                                }
                                if (hasDebtorType && aiType.isDebtorType()) {
                                    sb.append("update " + tableName + " a set a.cusId = 0 where a.debtorType = '" + aiModuleName + "' and a.cusId not in (select x.id from " + aiModule.getMainTable() + " x);");
                                }
                            }
                        }
                    }
                }

            }

            // An empty builder means no table or AIType qualified, so no SQL is sent.
            if (!StringLib.isEmpty(sb.toString())){
                CawDs.getSqlResult(sb.toString());
            }
        }
        return 0;
    }
}
