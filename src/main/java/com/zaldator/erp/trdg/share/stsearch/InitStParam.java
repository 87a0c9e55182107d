/*
 * Registers one static hook per module, through the InitStSearchParam annotation, for the
 * approvedBsFLowType search; each hook passes only the search parameter and its own module name to
 * appendBsFlowTypeParam. That helper builds a SQL condition on the bsflow table and adds it to the
 * parameter's append conditions, so the search lists only flow types tied to that module or tied
 * to none. The module name in each annotation and the literal passed to the helper are written
 * separately and must be kept identical.
 */
package com.zaldator.erp.trdg.share.stsearch;

import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.modulestsearch.InitStSearchParam;
import com.zaldator.erp.core.share.util.MacUtil;

public class InitStParam {

    /**
     * The moduleName here and the literal passed below both read oldqu; a hook whose two values
     * differed would filter this module's search by another module's flows.
     */
    @InitStSearchParam(moduleName = "oldqu", stSearch = "approvedBsFLowType")
    public static void initQUBsFlowTypeParam(StParameter param, SqlEntity entity, String tableName, String colName, int row) {
        appendBsFlowTypeParam(param, "oldqu");

    }

    /**
     * Same as above for oldso; the stSearch value approvedBsFLowType is spelled identically on
     * every hook, including its capital L.
     */
    @InitStSearchParam(moduleName = "oldso", stSearch = "approvedBsFLowType")
    public static void initSOBsFlowTypeParam(StParameter param, SqlEntity entity, String tableName, String colName, int row) {
        appendBsFlowTypeParam(param, "oldso");
    }

    @InitStSearchParam(moduleName = "dn", stSearch = "approvedBsFLowType")
    public static void initDNBsFlowTypeParam(StParameter param, SqlEntity entity, String tableName, String colName, int row) {
        appendBsFlowTypeParam(param, "dn");
    }

    @InitStSearchParam(moduleName = "sret", stSearch = "approvedBsFLowType")
    public static void initSRETBsFlowTypeParam(StParameter param, SqlEntity entity, String tableName, String colName, int row) {
        appendBsFlowTypeParam(param, "sret");
    }

    @InitStSearchParam(moduleName = "siso", stSearch = "approvedBsFLowType")
    public static void initSISOBsFlowTypeParam(StParameter param, SqlEntity entity, String tableName, String colName, int row) {
        appendBsFlowTypeParam(param, "siso");
    }

    @InitStSearchParam(moduleName = "pack", stSearch = "approvedBsFLowType")
    public static void initPACKBsFlowTypeParam(StParameter param, SqlEntity entity, String tableName, String colName, int row) {
        appendBsFlowTypeParam(param, "pack");
    }

    @InitStSearchParam(moduleName = "vqu", stSearch = "approvedBsFLowType")
    public static void initVQUBsFlowTypeParam(StParameter param, SqlEntity entity, String tableName, String colName, int row) {
        appendBsFlowTypeParam(param, "vqu");
    }

    /**
     * Same pattern for po: only flow types with a bsflow row whose source or target module is po,
     * or with no bsflow rows, pass the filter.
     */
    @InitStSearchParam(moduleName = "po", stSearch = "approvedBsFLowType")
    public static void initPOBsFlowTypeParam(StParameter param, SqlEntity entity, String tableName, String colName, int row) {
        appendBsFlowTypeParam(param, "po");
    }

    @InitStSearchParam(moduleName = "an", stSearch = "approvedBsFLowType")
    public static void initANBsFlowTypeParam(StParameter param, SqlEntity entity, String tableName, String colName, int row) {
        appendBsFlowTypeParam(param, "an");
    }

    @InitStSearchParam(moduleName = "pret", stSearch = "approvedBsFLowType")
    public static void initPRETBsFlowTypeParam(StParameter param, SqlEntity entity, String tableName, String colName, int row) {
        appendBsFlowTypeParam(param, "pret");
    }

    @InitStSearchParam(moduleName = "pi", stSearch = "approvedBsFLowType")
    public static void initPIBsFlowTypeParam(StParameter param, SqlEntity entity, String tableName, String colName, int row) {
        appendBsFlowTypeParam(param, "pi");
    }

    @InitStSearchParam(moduleName = "os", stSearch = "approvedBsFLowType")
    public static void initOSBsFlowTypeParam(StParameter param, SqlEntity entity, String tableName, String colName, int row) {
        appendBsFlowTypeParam(param, "os");
    }
    /**
     * Same pattern with the module name k, used both in the annotation and in the call.
     */
    @InitStSearchParam(moduleName = "k", stSearch = "approvedBsFLowType")
    public static void initKBsFlowTypeParam(StParameter param, SqlEntity entity, String tableName, String colName, int row) {
        appendBsFlowTypeParam(param, "k");
    }
    
    @InitStSearchParam(moduleName = "move", stSearch = "approvedBsFLowType")
    public static void initMOVEBsFlowTypeParam(StParameter param, SqlEntity entity, String tableName, String colName, int row) {
        appendBsFlowTypeParam(param, "move");
    }
    
    @InitStSearchParam(moduleName = "asb", stSearch = "approvedBsFLowType")
    public static void initASBBsFlowTypeParam(StParameter param, SqlEntity entity, String tableName, String colName, int row) {
        appendBsFlowTypeParam(param, "asb");
    }

    @InitStSearchParam(moduleName = "dsb", stSearch = "approvedBsFLowType")
    public static void initDSBBsFlowTypeParam(StParameter param, SqlEntity entity, String tableName, String colName, int row) {
        appendBsFlowTypeParam(param, "dsb");
    }

    /**
     * st and stlot are separate module names, so each gets its own hook and condition; the
     * condition compares module names by equality, not by prefix.
     */
    @InitStSearchParam(moduleName = "st", stSearch = "approvedBsFLowType")
    public static void initSTBsFlowTypeParam(StParameter param, SqlEntity entity, String tableName, String colName, int row) {
        appendBsFlowTypeParam(param, "st");
    }
    
    @InitStSearchParam(moduleName = "stlot", stSearch = "approvedBsFLowType")
    public static void initSTLOTBsFlowTypeParam(StParameter param, SqlEntity entity, String tableName, String colName, int row) {
        appendBsFlowTypeParam(param, "stlot");
    }
    
    
    @InitStSearchParam(moduleName = "aso", stSearch = "approvedBsFLowType")
    public static void initASOBsFlowTypeParam(StParameter param, SqlEntity entity, String tableName, String colName, int row) {
        appendBsFlowTypeParam(param, "aso");
    }
    
    @InitStSearchParam(moduleName = "asi", stSearch = "approvedBsFLowType")
    public static void initASIBsFlowTypeParam(StParameter param, SqlEntity entity, String tableName, String colName, int row) {
        appendBsFlowTypeParam(param, "asi");
    }
    
    @InitStSearchParam(moduleName = "qc", stSearch = "approvedBsFLowType")
    public static void initQCBsFlowTypeParam(StParameter param, SqlEntity entity, String tableName, String colName, int row) {
        appendBsFlowTypeParam(param, "qc");
    }
    
    @InitStSearchParam(moduleName = "exstk", stSearch = "approvedBsFLowType")
    public static void initEXSTKBsFlowTypeParam(StParameter param, SqlEntity entity, String tableName, String colName, int row) {
        appendBsFlowTypeParam(param, "exstk");
    }
    
    @InitStSearchParam(moduleName = "exstkin", stSearch = "approvedBsFLowType")
    public static void initEXSTKINBsFlowTypeParam(StParameter param, SqlEntity entity, String tableName, String colName, int row) {
        appendBsFlowTypeParam(param, "exstkin");
    }
    
    /**
     * The method name says REG, but the string used in both the annotation and the call is
     * defstkreg, and that string is what the condition matches on.
     */
    @InitStSearchParam(moduleName = "defstkreg", stSearch = "approvedBsFLowType")
    public static void initREGBsFlowTypeParam(StParameter param, SqlEntity entity, String tableName, String colName, int row) {
        appendBsFlowTypeParam(param, "defstkreg");
    }
    @InitStSearchParam(moduleName = "dstn", stSearch = "approvedBsFLowType")
    public static void initDSTNBsFlowTypeParam(StParameter param, SqlEntity entity, String tableName, String colName, int row) {
        appendBsFlowTypeParam(param, "dstn");
    }
    /**
     * Last hook in the class; a new module needs its own annotated method in this same pattern,
     * with its name in both places.
     */
    @InitStSearchParam(moduleName = "ru", stSearch = "approvedBsFLowType")
    public static void initRUBsFlowTypeParam(StParameter param, SqlEntity entity, String tableName, String colName, int row) {
        appendBsFlowTypeParam(param, "ru");
    }


    // limits the flow types to those linked to the module, or not linked to any module
    private static void appendBsFlowTypeParam(StParameter param, String moduleName) {
        // For moduleName dn the text reads: a bsflow row exists with hId equal to #bsFLowType#.id
        // whose tarModuleName or srcModuleName is 'dn', or no bsflow row with that hId exists at
        // all. The name is spliced in as a quoted SQL literal, and every caller in this class
        // passes a fixed literal. The #bsFLowType# token is left in the string as written.
        String condStr = " exists (select 1 from bsflow where bsflow.hId = #bsFLowType#.id and (bsflow.tarModuleName = '"
                + moduleName + "' or bsflow.srcModuleName = '" + moduleName + "'))"
                + " or not exists(select 1 from bsflow where bsflow.hId = #bsFLowType#.id)";

        // Adds one condition per call through getAppendConds().add, so calling this twice on the
        // same parameter would add the condition twice.
        param.getAppendConds().add(MacUtil.simpleCond(condStr));
    }
}
