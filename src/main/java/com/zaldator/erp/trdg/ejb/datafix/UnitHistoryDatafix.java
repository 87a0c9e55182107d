/*
 * Back-fills the unit history tables from existing transactions of trading modules and trading UDF
 * editors. run walks every key of the module cache and keeps modules matched by
 * MacUtil.matchAppModule for ce01_trdg or by TradeUtil.isTradingUdfEditor. For each kept module,
 * getInsertSql builds one insert per unit column found in its tables, through appendUnitSql or
 * appendDualUnitSql. Each module's statements go to CawDs.runUpdate separately, so a failure in
 * one module is logged and the rest still run. It runs in the After_Jboss_Async range.
 */
package com.zaldator.erp.trdg.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.handler.DataFix;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.logging.CawLog;

import java.util.Collection;
import java.util.List;

public class UnitHistoryDatafix extends DataFixAdapter {


    @Override
    public DataFix.RangeType getRange() { return DataFix.RangeType.After_Jboss_Async; }

    @Override
    public int run() {
        int count = 0;
        // Go through all cached modules
        List<String> moduleList = CawCache.getCache("moduleCache").getKeys();
        for (String moduleName : moduleList) {
            if ( MacUtil.matchAppModule(moduleName,"ce01_trdg")  || TradeUtil.isTradingUdfEditor(moduleName)) {
                final Module module = CawGlobal.getModule(moduleName);
                if (module != null) {
                    // The keys of getTable are the module's table names, main table included;
                    // getInsertSql skips the main one.
                    String sql = getInsertSql(moduleName, module.getMainTable(), module.getTable().keySet());
                    // An empty string means no table qualified, so nothing is sent for this
                    // module.
                    if (!StringLib.isEmpty(sql)) {
                        try {
                            CawDs.runUpdate(sql);
                        } catch (Exception e) {
                            CawLog.error(e);
                        }
                    }
                }
            }
        }

        return count;
    }

    /**
     * Returns statements joined by semicolons, or an empty string when the main table is unknown,
     * lacks tDate, or no other table has proId together with a unit column.
     */
    private String getInsertSql(String moduleName, String mainTableName, Collection<String> tables) {
        StringBuilder sb = new StringBuilder();
        DdTable mdTable = CawGlobal.getDDTable(mainTableName);
        if (mdTable != null && mdTable.getColumn().containsKey("tDate")) {
            // filter footer tables
            for (String tableName : tables) {
                if (tableName.equals(mainTableName)) {
                    continue;
                }
                DdTable ddTable = CawGlobal.getDDTable(tableName);
                // A table with proId gets one insert for each of unitId, oriUnitId, unit1Id,
                // unit2Id and dualUnitId it has; for example, a table with unitId and unit2Id
                // gives two inserts.
                if (ddTable.getColumn().containsKey("proId")) {
                    if (ddTable.getColumn().containsKey("unitId")) {
                        appendUnitSql(sb, moduleName, mainTableName, tableName, "unitId");
                    }
                    if (ddTable.getColumn().containsKey("oriUnitId")) {
                        appendUnitSql(sb, moduleName, mainTableName, tableName, "oriUnitId");
                    }
                    if (ddTable.getColumn().containsKey("unit1Id")) {
                        appendUnitSql(sb, moduleName, mainTableName, tableName, "unit1Id");
                    }
                    if (ddTable.getColumn().containsKey("unit2Id")) {
                        appendUnitSql(sb, moduleName, mainTableName, tableName, "unit2Id");
                    }
                    if (ddTable.getColumn().containsKey("dualUnitId")) {
                        appendDualUnitSql(sb, moduleName, tableName, "dualUnitId");
                    }
                }
            }
        }
        return sb.toString();
    }

    /**
     * Appends one insert recording each distinct nonzero unit in the given column per transaction
     * and product, with the header id and tDate as tranId and tranDate and the module name as
     * tranType. Table and column names go straight into the SQL text.
     */
    private void appendUnitSql(StringBuilder sb, String moduleName, String mainTableName, String footerTableName, String unitFieldName) {
        // A semicolon goes only between statements, so the first statement has none in front and
        // the string never ends with one.
        if( !StringLib.isEmpty(sb.toString()) ){
            sb.append(";");
        }
        sb.append(" insert into prounithistory(tranType,tranId,tranDate,proId,tUnitId)");
        sb.append(" select distinct '"+moduleName+"', a.id, a.tDate, b.proId, b."+unitFieldName);
        sb.append(" from "+ mainTableName+" a, "+footerTableName+" b ");
        sb.append(" where a.id = b.hId");
        sb.append(" and b."+unitFieldName+" != 0");
    }

    /**
     * Reads the footer table alone and takes hId as tranId, so no transaction date is recorded for
     * dual units.
     */
    private void appendDualUnitSql(StringBuilder sb, String moduleName, String footerTableName, String unitFieldName) {
        if( !StringLib.isEmpty(sb.toString()) ){
            sb.append(";");
        }
        sb.append(" insert into produalunithistory(tranType,tranId,proId,dualUnitId)");
        sb.append(" select distinct '"+moduleName+"', b.hId, b.proId, b."+unitFieldName);
        sb.append(" from "+footerTableName+" b ");
        sb.append(" where b."+unitFieldName+" != 0 ");
    }

}
