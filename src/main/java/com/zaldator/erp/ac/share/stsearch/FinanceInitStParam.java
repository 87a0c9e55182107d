/*
 * Narrows AI code lookups for ten modules. Each annotated static hook is bound to one module name
 * and search: the first five to dAICode, the last five to cAICode. Each hook forwards its module
 * name to appendAICodeParam, and the row argument is not used. appendAICodeParam acts only when
 * the lookup is for the AIId column of the module's main table. It limits results to beId 0 or the
 * current beId, and when FinanceUtil reports the option disabled, also to the table's default
 * AIType.
 */
package com.zaldator.erp.ac.share.stsearch;

import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.modulestsearch.InitStSearchParam;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.share.util.MacUtil;

public class FinanceInitStParam {

    /**
     * The string passed on is the one appendAICodeParam looks up, so it has to name the same
     * module as the annotation.
     */
    @InitStSearchParam(moduleName = "arTran", stSearch = "dAICode")
    public static void initArTranAIIdParam(StParameter param, SqlEntity entity,
                                           String tableName, String colName, int row){

        FinanceInitStParam.appendAICodeParam(param, "arTran", entity, tableName, colName);
    }

    @InitStSearchParam(moduleName = "recReg", stSearch = "dAICode")
    public static void initRecRegAIIdParam(StParameter param, SqlEntity entity,
                                           String tableName, String colName, int row){

        FinanceInitStParam.appendAICodeParam(param, "recReg", entity, tableName, colName);
    }

    @InitStSearchParam(moduleName = "multiRec", stSearch = "dAICode")
    public static void initMultiRecAIIdParam(StParameter param, SqlEntity entity,
                                           String tableName, String colName, int row){

        FinanceInitStParam.appendAICodeParam(param, "multiRec", entity, tableName, colName);
    }

    @InitStSearchParam(moduleName = "arIni", stSearch = "dAICode")
    public static void initArIniAIIdParam(StParameter param, SqlEntity entity,
                                             String tableName, String colName, int row){

        FinanceInitStParam.appendAICodeParam(param, "arIni", entity, tableName, colName);
    }

    @InitStSearchParam(moduleName = "drIni", stSearch = "dAICode")
    public static void initDrIniAIIdParam(StParameter param, SqlEntity entity,
                                          String tableName, String colName, int row){

        FinanceInitStParam.appendAICodeParam(param, "drIni", entity, tableName, colName);
    }

    /**
     * From here on the hooks are bound to the cAICode search; the logic is otherwise the same.
     */
    @InitStSearchParam(moduleName = "apIni", stSearch = "cAICode")
    public static void initApIniAIIdParam(StParameter param, SqlEntity entity,
                                           String tableName, String colName, int row){

        FinanceInitStParam.appendAICodeParam(param, "apIni", entity, tableName, colName);
    }

    @InitStSearchParam(moduleName = "dpIni", stSearch = "cAICode")
    public static void initDpIniAIIdParam(StParameter param, SqlEntity entity,
                                          String tableName, String colName, int row){

        FinanceInitStParam.appendAICodeParam(param, "dpIni", entity, tableName, colName);
    }

    @InitStSearchParam(moduleName = "apTran", stSearch = "cAICode")
    public static void initApTranAIIdParam(StParameter param, SqlEntity entity,
                                          String tableName, String colName, int row){

        FinanceInitStParam.appendAICodeParam(param, "apTran", entity, tableName, colName);
    }

    @InitStSearchParam(moduleName = "payReg", stSearch = "cAICode")
    public static void initPayRegAIIdParam(StParameter param, SqlEntity entity,
                                           String tableName, String colName, int row){

        FinanceInitStParam.appendAICodeParam(param, "payReg", entity, tableName, colName);
    }

    @InitStSearchParam(moduleName = "multiPay", stSearch = "cAICode")
    public static void initMultiPayAIIdParam(StParameter param, SqlEntity entity,
                                             String tableName, String colName, int row){

        FinanceInitStParam.appendAICodeParam(param, "multiPay", entity, tableName, colName);
    }

    private static void appendAICodeParam(StParameter param, String moduleName,
                                          SqlEntity entity,
                                          String tableName, String colName) {

        // An unknown module name yields null, and then no condition is added.
        Module module = CawGlobal.getModule(moduleName);
        // Conditions are added only for the AIId column of the module's main table; other columns
        // and other tables keep the search unchanged. colName must not be null.
        if (module != null
                && module.getMainTable().equals(tableName)
                && colName.equals("AIId")) {

            long beId = param.getBeId();
            // The values are joined as a comma list, so for beId 12 the condition is beId in
            // "0,12", which keeps rows of beId 0 as well as those of the current beId.
            param.getAppendConds().add(MacUtil.simpleCond("beId", "in", "0," + beId));
            // With the option enabled, only the beId condition applies.
            if (!FinanceUtil.isEnabledOtherARAP(beId)) {
                // If the table or its AIType column is not found, the AIType condition is skipped
                // and only the beId filter remains.
                DdTable ddt = CawGlobal.getDDTable(tableName);
                if (ddt != null) {
                    DdColumn ddc = ddt.getColumn().get("AIType");
                    if (ddc != null) {
                        String defVal = ddc.getDefValue();
                        // Rows are limited to the AIType whose value is the column's dictionary
                        // default.
                        param.getAppendConds().add(MacUtil.simpleCond("AIType", "=", defVal));
                    }
                }
            }
        }
    }
}
