/*
 * Fills a transaction module's process and material footers from an effective bill-of-materials
 * source and recomputes their costs. usePapd, enablePapd and checkAutoAsbModule gate the feature
 * from a system flag and from per-BE or per-module settings. getAllPapdSource and the getSource*
 * helpers map a chosen source type to its lookup type and table names. loadEffBomData and
 * loadEffPapdData find effective source documents for footer products, either through a REST call
 * or through the search EJB. load_papd_data copies the chosen sources' rows into the entity,
 * rescales quantities, converts currency and costs each row with calc_process_pc and
 * calc_mat_matUc, and calc_main_uc then rolls those costs back onto a main footer row.
 */
package com.zaldator.erp.trdg.share.util;

import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.lib.WsLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.restful.base.WsParameter;
import com.zaldator.core.share.restful.base.WsType;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.ITableSum;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.data.TableSumAdapter;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.erp.core.share.interfaces.local.ProLocal;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.sf.SFUtil;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.trdg.share.interfaces.LoadBomDataSourceHelper;
import com.zaldator.erp.trdg.share.interfaces.local.PapdLocal;
import com.zaldator.erp.trdg.share.lib.TrdgEJBLib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;

/**
 * PAPD库工具类
 * - 使用PAPD的工具方法
 */
public class PapdUtil {

    /**
     * Passes the key to OemIcsUtil unchanged and returns its result.
     */
    public static String getFormulaPara(String key) {
        return OemIcsUtil.getFormulaPara(key);
    }


    /**
     * 是否启用PAPD
     *
     * @return 是否
     */
    public static boolean usePapd() {
        // The result depends only on SFUtil.isFlagEnable("n"): false when that flag is off, true
        // otherwise.
        boolean status = true;
        if(!SFUtil.isFlagEnable("n")){
            return false;
        }
        return status;
    }

    /**
     * 该Be是否启用PAPD
     *
     * @param beId beId
     * @return 是否
     */
    public static boolean enablePapd(Long beId) {
        // The system-wide gate is checked first, so the BE settings are read only when it passes.
        if (!usePapd()) {
            return false;
        }

        // Row 1 of the BE global settings carries usePapd; a null or empty settings table counts
        // as disabled.
        SqlTable beFile = MacUtil.getBeGlobalSetting(beId);
        if (beFile != null && beFile.size() > 0) {
            return beFile.getBoolean(1, "usePapd");
        }

        return false;
    }


    /**
     * 验证公式
     *
     * @param formula 公式
     * @return 是否
     */
    public static boolean validateFormula(String formula) {
        // Delegates directly to OemIcsUtil.
        return OemIcsUtil.validateFormula(formula);
    }

    /**
     * 计算实际用量
     *
     * @param footer   SqlTable
     * @param rowIndex 行指标
     * @return 是否计算过
     */
    public static boolean calcActualQtyNeed(SqlTable footer, int rowIndex) {
        // Delegates to OemIcsUtil, which decides whether the row was calculated and reports it
        // through the return value.
        return OemIcsUtil.calcActualQtyNeed(footer, rowIndex);
    }

    /**
     * 取得可用PAPD来源
     *
     * @param beId beId
     * @return 来源模块
     */
    public static ArrayList<String> getPapdSource(Long beId, String moduleName) {
        // Options are appended in a fixed order, "oldso", then "dn", then "bom", each only when
        // its own check passes, so the list can be empty.
        ArrayList<String> optionList = new ArrayList<>();
        String chkModule;

        //转云单
        chkModule = "oldso";
        // "oldso" needs OemIcs to be enabled for the BE and the module to be registered in
        // CawGlobal.
        if (OemIcsUtil.enableOemIcs(beId) && CawGlobal.getModule(chkModule) != null) {
            optionList.add(chkModule);
        }
        //转送出货单
        chkModule = "dn";
        // "dn" needs both the inventory-module check and autoAsb switched on in its trade module
        // settings.
        if (TradeUtil.checkInventoryModule(beId, chkModule) && checkAutoAsbModule(beId, chkModule)) {
            optionList.add(chkModule);
        }
        //ce01_bom
        if(MacUtil.getFlag("ce01_bom")){
            // Driven only by the ce01_bom flag; beId plays no part in this option.
            optionList.add("bom");
        }


        return optionList;
    }

    @Deprecated
    public static SqlTable getAllPapdSource(Long beId) {
        // Works out OemIcs enablement for the BE, then routes through the boolean overload, which
        // passes a null module name to the full form.
        return getAllPapdSource(beId, OemIcsUtil.enableOemIcs(beId));
    }

    public static SqlTable getAllPapdSource(Long beId, String moduleName) {
        // Works out OemIcs enablement for the BE so callers need not supply it.
        return getAllPapdSource(beId, moduleName, OemIcsUtil.enableOemIcs(beId));
    }

    /**
     * 取得所有可用PAPD来源
     *
     * @param beId beId
     * @return 来源模块
     */
    @Deprecated
    public static SqlTable getAllPapdSource(Long beId, boolean useOemIcs) {
        // Forwards with a null module name.
        return getAllPapdSource(beId, null, useOemIcs);
    }

    public static SqlTable getAllPapdSource(Long beId, String moduleName, boolean useOemIcs) {
        // module may be null; in that case the OemIcs and module-specific rows below are skipped.
        Module module=CawGlobal.getModule(moduleName);
        // id, code and desc are mirrored into st_id, st_code and st_desc; desc holds resolved text
        // while labelMess keeps the message key it came from.
        SqlTable myTable = new SqlTable();
        myTable.addField(new SqlTableField("id", Long.class));
        myTable.addField(new SqlTableField("code", String.class));
        myTable.addField(new SqlTableField("desc", String.class));

        myTable.addField(new SqlTableField("st_id", Long.class));
        myTable.addField(new SqlTableField("st_code", String.class));
        myTable.addField(new SqlTableField("st_desc", String.class));

        myTable.addField(new SqlTableField("labelMess", String.class));

        //ce01_bom
        if(MacUtil.getFlag("ce01_bom")){
            String sourceModule = "bom";

            // Every block appends a row and then writes through size(), which addresses the new
            // last row because rows are 1-based. id equals the row number, so ids run 1, 2, 3 in
            // insertion order; for example bom gets 1 and srcOemIcsType then gets 2.
            myTable.addRow();
            myTable.setValue(myTable.size(), "id", myTable.size());
            myTable.setValue(myTable.size(), "st_id", myTable.size());
            myTable.setValue(myTable.size(), "code", sourceModule);
            myTable.setValue(myTable.size(), "st_code", sourceModule);
            // desc and st_desc hold the text resolved from the module's message key; labelMess
            // keeps the raw key.
            myTable.setValue(myTable.size(), "desc", CawGlobal.getMess(CawGlobal.getModule(sourceModule).getMess()));
            myTable.setValue(myTable.size(), "st_desc", CawGlobal.getMess(CawGlobal.getModule(sourceModule).getMess()));
            myTable.setValue(myTable.size(), "labelMess", CawGlobal.getModule(sourceModule).getMess());
        }

        // Module rows are added only for a known module whose autoAsbUseBomSoueceOnly parameter
        // does not convert to true; otherwise at most the bom row remains.
        if (module!=null && !ConvertLib.toBoolean(module.getParam().get("autoAsbUseBomSoueceOnly"))) {
            //替产订单
            if (useOemIcs) {
                // srcOemIcsType is a source code rather than a module name; getSourceBomType later
                // replaces it with the footer row's own sourceType.
                String sourceModule = "srcOemIcsType";
                myTable.addRow();
                myTable.setValue(myTable.size(), "id", myTable.size());
                myTable.setValue(myTable.size(), "st_id", myTable.size());
                myTable.setValue(myTable.size(), "code", sourceModule);
                myTable.setValue(myTable.size(), "st_code", sourceModule);
                myTable.setValue(myTable.size(), "desc", CawGlobal.getMess("ce01_core.sourceTransaction"));
                myTable.setValue(myTable.size(), "st_desc", CawGlobal.getMess("ce01_core.sourceTransaction"));
                myTable.setValue(myTable.size(), "labelMess", "ce01_core.sourceTransaction");
            }

            // The equals test means only the current module itself can be added, and only when its
            // autoAsb setting is on; because the collection is a Set, that row is added at most
            // once.
            Set<String> moduleSet = MacUtil.getAppModule("ce01_trdg");
            for (String sourceModule : moduleSet) {
                if(sourceModule.equals(moduleName) && checkAutoAsbModule(beId, sourceModule)) {
                    myTable.addRow();
                    myTable.setValue(myTable.size(), "id", myTable.size());
                    myTable.setValue(myTable.size(), "st_id", myTable.size());
                    myTable.setValue(myTable.size(), "code", sourceModule);
                    myTable.setValue(myTable.size(), "st_code", sourceModule);
                    myTable.setValue(myTable.size(), "desc", CawGlobal.getMess(CawGlobal.getModule(sourceModule).getMess()));
                    myTable.setValue(myTable.size(), "st_desc", CawGlobal.getMess(CawGlobal.getModule(sourceModule).getMess()));
                    myTable.setValue(myTable.size(), "labelMess", CawGlobal.getModule(sourceModule).getMess());
                }
            }
        }

        // Guarantees callers at least one row: a placeholder with id 1, empty codes and "-"
        // labels.
        if (myTable.size() <= 0) {
            myTable.addRow();
            myTable.setValue(myTable.size(), "id", myTable.size());
            myTable.setValue(myTable.size(), "st_id", myTable.size());
            myTable.setValue(myTable.size(), "code", "");
            myTable.setValue(myTable.size(), "st_code", "");
            myTable.setValue(myTable.size(), "desc", "-");
            myTable.setValue(myTable.size(), "st_desc", "-");
            myTable.setValue(myTable.size(), "labelMess", "-");
        }

        return myTable;
    }

    /**
     * 模块是否启用自动异动
     *
     * @param beId       beId
     * @param moduleName moduleName
     * @return 是否
     */
    public static boolean checkAutoAsbModule(Long beId, String moduleName) {
        // Defaults to false when the module has no trade setting row; otherwise row 1's autoAsb
        // decides.
        boolean status = false;
        SqlTable setting = TradeUtil.getTradeModuleSetting(beId, moduleName);
        if (setting != null && setting.size() > 0) {
            status = setting.getBoolean(1, "autoAsb");
        }

        return status;
    }

    /**
     * 模块档案的默认取bom来源
     *
     * @param moduleName 模块档案
     * @return 默认来源类型
     */
    public static String getAutoAsbDefSourceBom(Long beId,String moduleName) {
        // Returns an empty string when no setting row exists; otherwise returns row 1's
        // asbSourceType.
        String defSourceBom = "";
        SqlTable setting = TradeUtil.getTradeModuleSetting(beId,moduleName);
        if (setting != null && setting.size() > 0) {
            defSourceBom = setting.getValueStr(1, "asbSourceType");
        }

        return defSourceBom;
    }

    /**
     * 设定单位成本
     *
     * @param footer   SqlTable
     * @param rowIndex 行指标
     */
    public static void calc_main_uc(SqlTable footer, SqlTable processFooter, SqlTable matFooter, int rowIndex, long beId) {
        // A quantity of zero or less returns without touching pc, matUc or uc, which also keeps
        // the divisions below away from zero.
        if (footer.getDouble(rowIndex, "qty") <= 0) {
            return;
        }

        // This key ties the main row to its process rows here; material rows are matched on their
        // stored fdFooterKey value instead.
        String footerKey = MacUtil.getFooterKey(footer, rowIndex);

        ITableSum sum;
        double pc;
        // Totals pc over process rows that share the footer key and have a positive processId.
        sum = new TableSumAdapter(processFooter) {
            @Override
            public boolean condition() {
                return footerKey.equals(MacUtil.getFooterKey(processFooter, this.srcRow))
                        && processFooter.getLong(this.srcRow, "processId") > 0;
            }

            @Override
            public double sumExpr() {
                return processFooter.getDouble(this.srcRow, "pc");
            }
        };
        pc = sum.action();

        double matUc;
        // Totals matUc over material rows whose fdFooterKey column equals the key and whose proId
        // is positive.
        sum = new TableSumAdapter(matFooter) {

            @Override
            public boolean condition() {
                return footerKey.equals(matFooter.getValueStr(this.srcRow, "fdFooterKey"))
                        && matFooter.getLong(this.srcRow, "proId") > 0;
            }

            @Override
            public double sumExpr() {
                return matFooter.getDouble(this.srcRow, "matUc");
            }
        };
        matUc = sum.action();

        // Converts the totals to per-unit values. Example: a process total of 50 on qty 4 gives pc
        // 12.5, rounded to the BE's unit-cost decimals.
        pc = MathLib.round(pc / footer.getDouble(rowIndex, "qty"), TradeUtil.getUcDecimal(beId));
        matUc = MathLib.round(matUc / footer.getDouble(rowIndex, "qty"), TradeUtil.getUcDecimal(beId));

        footer.setValue(rowIndex, "pc", pc);
        footer.setValue(rowIndex, "matUc", matUc);
        // uc is the sum of the two already-rounded parts, so it can differ slightly from rounding
        // the combined total.
        footer.setValue(rowIndex, "uc", pc + matUc);
    }

    /**
     * [工序]成本单位
     *
     * @param proQty   数量
     * @param footer   SqlTable
     * @param rowIndex 行指标
     * @param beId     beId
     */
    public static void calc_process_pc(double proQty, SqlTable footer, int rowIndex, long beId) {
        // Branches on costUnitPer. "cu" multiplies hour by uc, so 2.5 h at 40 gives 100. "unit"
        // multiplies proQty by uc. "udf" takes uc as is. Any other value leaves pc at 0.
        double pc = 0;
        if (footer.getValueStr(rowIndex, "costUnitPer").equals("cu")) {
            pc = MathLib.round(footer.getDouble(rowIndex, "hour") * footer.getDouble(rowIndex, "uc")
                    , TradeUtil.getUcDecimal(beId));
        } else if (footer.getValueStr(rowIndex, "costUnitPer").equals("unit")) {
            // proQty comes from the caller; load_papd_data passes the main row's asbQty.
            pc = MathLib.round(proQty * footer.getDouble(rowIndex, "uc")
                    , TradeUtil.getUcDecimal(beId));
        } else if (footer.getValueStr(rowIndex, "costUnitPer").equals("udf")) {
            pc = footer.getDouble(rowIndex, "uc");
        }

        // pc is always written, so a row with an unrecognised costUnitPer is reset to 0.
        footer.setValue(rowIndex, "pc", pc);
    }

    /**
     * [材料]材料金额
     *
     * @param footer   SqlTable
     * @param rowIndex 行指标
     * @param beId     beId
     */
    public static void calc_mat_matUc(SqlTable footer, int rowIndex, long beId) {
        // Gives the line amount rather than a per-unit cost, e.g. uc 1.25 × qtyNeed 8 = 10;
        // calc_main_uc later divides the summed amounts by the main quantity.
        double matUc = MathLib.round(footer.getDouble(rowIndex, "uc") * footer.getDouble(rowIndex, "qtyNeed"), TradeUtil.getUcDecimal(beId));
        footer.setValue(rowIndex, "matUc", matUc);
    }

    /**
     * 取得异动单据[库存来源]的来源单号(目前仅云单)
     *
     * @param asbSourceType  异动单据[库存来源]的来源单
     * @param mainFooter     明细表
     * @param mainFooterRec  明细表记录ID
     */
    public static String getSourceBomType(String asbSourceType,SqlTable mainFooter,int mainFooterRec) {
        // Only srcOemIcsType is remapped: it takes the footer row's sourceType when OemIcsUtil
        // recognises it as an OEM module, otherwise "". Any other type passes through. The
        // argument must be non-null because equals is called on it.
        if(asbSourceType.equals("srcOemIcsType")){
            String sourceType = mainFooter.getValueStr(mainFooterRec,"sourceType");
            if(OemIcsUtil.isOemModule(sourceType)){
                asbSourceType = sourceType;
            }else{
                asbSourceType = "";
            }
        }
        return asbSourceType;
    }

    /**
     * 取得异动单据[库存来源]的来源单据名称
     *
     * @param sourceBomType   异动单据[库存来源]的来源单
     */
    public static String getSourceBomLookupType(String sourceBomType) {
        // "bom" maps to "bomOem"; any other type gets a "Bom" suffix, so "dn" becomes "dnBom".
        if(sourceBomType.equals("bom")){
            return "bomOem";
        }else{
            return sourceBomType + "Bom";
        }
    }

    /**
     * 取得异动单据[库存来源]的来源单据的主表名称
     *
     * @param sourceBomType   异动单据[库存来源]的来源单
     */
    public static String getSourceMainTableName(String sourceBomType) {
        // Returns an empty string when the type is not a registered module.
        Module module = CawGlobal.getModule(sourceBomType);
        if(module != null) {
            return module.getMainTable();
        }

        return "";
    }

    /**
     * 取得异动单据[库存来源]的来源单据的工序表名称
     *
     * @param sourceBomType   异动单据[库存来源]的来源单
     */
    public static String getSourceProcessTableName(String sourceBomType) {
        // Needs both a registered module and a processFooter parameter; otherwise returns an empty
        // string.
        Module module = CawGlobal.getModule(sourceBomType);
        if(module != null && module.getParam().containsKey("processFooter")){
            return ConvertLib.toString(module.getParam().get("processFooter"));
        }

        return "";
    }

    //有效bom=====
    public static SqlTable loadEffBomData(long beId, SqlTable main, SqlTable mainFooter, int rowIndex) {
        // Wraps the single row index in a list for the batch form.
        List<Integer> rowIndexList = ListLib.newList();
        rowIndexList.add(rowIndex);

        return loadEffBomData(beId, main, mainFooter, rowIndexList);
    }

    public static SqlTable loadEffBomData(long beId, SqlTable main, SqlTable mainFooter, List<Integer> rowIndexList) {
        // One proId row is collected per positive row index; indexes of zero or less are skipped.
        SqlTable proList = new SqlTable();
        proList.addField(new SqlTableField("proId", Long.class));
        SqlTable bomNo = null;

        for (int rowIndex : rowIndexList) {
            if (rowIndex > 0) {
                int proListRec = proList.addRow();
                proList.setValue(proListRec, "proId", mainFooter.getValue(rowIndex, "proId"));
            }
        }

        // When no product was collected, no call is made and null is returned.
        if (proList.size() > 0) {
            // When BOM data is not separated by BE, BE 0 goes into the path, so the shared BOM set
            // is queried.
            long bomBeId = MacUtil.isBESeparate("bom") ? beId : 0;
            StringBuffer path = new StringBuffer();
            // The request is a GET to erp/bom/bom/loadEffBomNo/<bomBeId>.
            path.append("erp/bom/bom").append("/loadEffBomNo/")
                    .append(bomBeId);
            WsParameter param = WsLib.createWsParam(path.toString(), WsType.get);
            // The products travel as an XML header together with effDate taken from row 1's tDate
            // of the main table.
            String proXml = MacXMLUtil.buildXmlString(proList, new String[]{"proId"});
            if (proXml != null) {
                String effDate = main.getValueStr(1, "tDate");
                param.addHeaderParam("effDate", effDate);
                param.addHeaderParam("proList", proXml);
                HttpResponse response = WsLib.callWs(param);
                // Only an OK response is parsed from JSON into a SqlTable; otherwise the result
                // stays null, and callers must handle that.
                if (WsLib.isResponseOK(response)) {
                    String info = WsLib.resolveResponse(response);
                    bomNo = MacJSONUtil.jsonToObject(info, SqlTable.class);
                }
            }
        }
        return bomNo;
    }

    //有效BOM，参数增加bomType =====
    public static SqlTable loadEffPapdData(long beId, String moduleName, SqlTable main, SqlTable mainFooter, int rowIndex, String sourceBomType) {
        // Wraps the single row index in a list for the batch form.
        List<Integer> rowIndexList = ListLib.newList();
        rowIndexList.add(rowIndex);
        return loadEffPapdData(beId, moduleName, main, mainFooter, rowIndexList,sourceBomType);
    }

    public static SqlTable loadEffPapdData(long beId, String moduleName, SqlTable main, SqlTable mainFooter, List<Integer> rowIndexList, String sourceBomType) {
        SqlTable data = null;

        // "bom" goes to the REST lookup; every other type is searched through the search EJB using
        // its lookup footer.
        if(sourceBomType.equals("bom")){
            data = loadEffBomData(beId, main, mainFooter, rowIndexList);
        } else {
            String sourceBomLookupType = getSourceBomLookupType(sourceBomType);
            if (!sourceBomLookupType.isEmpty()) {
                // Both table names can be empty when the module is unknown or lacks a
                // processFooter parameter.
                String sourceMainTableName = getSourceMainTableName(sourceBomType);
                String sourceProcessTableName = getSourceProcessTableName(sourceBomType);

                // Builds a path from the lookup footer through hId to the source main table, so
                // header fields can be filtered and returned next to the footer fields.
                String mainPrefix = sourceBomLookupType + ".hId." + sourceMainTableName + ".";
                // The header code and tDate, together with itemNo, are also the sort keys applied
                // to the result.
                List<String> extraFieldList = ListLib.newList();
                extraFieldList.add("itemNo");
                extraFieldList.add(mainPrefix + "code");
                extraFieldList.add(mainPrefix + "tDate");
                extraFieldList.add("proId");

                List<FormatCond> appendConds = ListLib.newList();
                String tDate = main.getValueStr(1, "tDate");
                // Falls back to today's date when the document has no tDate.
                if (StringLib.isEmpty(tDate)) {
                    tDate = DateLib.dateToString(DateLib.getCurDate());
                }

                // Keeps only source headers with status Y, dated on or before the document date
                // and for the same customer; virDeptId is added when TradeUtil enables it for the
                // BE.
                appendConds.add(MacUtil.simpleCond(mainPrefix + "status", "=", "Y"));
                appendConds.add(MacUtil.simpleCond(mainPrefix + "tDate", "<=", tDate));
                appendConds.add(MacUtil.simpleCond(mainPrefix + "cusId", "=", main.getValueStr(1, "cusId")));

                if (TradeUtil.useVirDeptSourceId(beId)) {
                    appendConds.add(MacUtil.simpleCond(mainPrefix + "virDeptId", "=", main.getValueStr(1, "virDeptId")));
                }

                // The leading -1 keeps the IN list non-empty; proIds 7 and 9 give "-1,7,9". Unlike
                // loadEffBomData, row indexes are not filtered here.
                StringBuffer proIds = new StringBuffer("-1");
                for (int rowIndex : rowIndexList) {
                    proIds.append("," + mainFooter.getValueStr(rowIndex, "proId"));
                }
                appendConds.add(MacUtil.simpleCond(sourceBomLookupType + ".proId", "in", proIds.toString()));
                // Keeps only source lines that have at least one process row with the same hId and
                // footerKey, written as a raw exists clause with #…# markers around the lookup
                // type.
                appendConds.add(MacUtil.simpleCond(
                        " exists (select 1 from " + sourceProcessTableName
                                + " where " + sourceProcessTableName + ".hId = #" + sourceBomLookupType
                                + "#.hId and " + sourceProcessTableName + ".footerKey = #" + sourceBomLookupType + "#.footerKey" + ")"));

                //exclude self
                if (moduleName.equals(sourceBomType)) {
                    // When the source type is the module itself, the current document's own id is
                    // excluded so it cannot be picked as its own source.
                    appendConds.add(MacUtil.simpleCond(mainPrefix + "id", "!=", main.getValueStr(1, "id")));
                }

                MacSearchLocal search = MacEJBLib.getMacSearchEJB();
                // May return null or an empty table; both are returned unchanged without sorting.
                data = search.searchData(beId, sourceBomLookupType, extraFieldList, appendConds, null, true);

                if (data != null && data.size() > 0) {
                    // Orders the hits by header date, then header code, then item number.
                    MacSqlTableLib.changeOrder(data,
                            new String[]{mainPrefix + "tDate", mainPrefix + "code", "itemNo"},
                            new Boolean[]{false, false, false});
                }
            }
        }
        return data;
    }

    //需生产数量，有效BOM
    public static void load_papd_data(long beId, String moduleName, SqlEntity entity, int mainFooterRec, long asbSourceId, String sourceBomType) {
        // Wraps the single row and its source id in a map for the batch form.
        Map<Integer, Long> mainFooterRecMap = new HashMap<>();
        mainFooterRecMap.put(mainFooterRec, asbSourceId);
        load_papd_data(beId, moduleName, entity, mainFooterRecMap, sourceBomType);
    }

    public static void load_papd_data(long beId, String moduleName, SqlEntity entity, Map<Integer, Long> mainFooterRecMap, String sourceBomType) {
        // The footer tables are located through the module's mainFooter, processFooter and
        // matFooter parameters; an unknown module or a missing table ends the call with no change.
        SqlTable main = entity.getMainData();
        Module module=CawGlobal.getModule(moduleName);
        if(module == null) return;

        String mainFooterName=ConvertLib.toString(module.getParam().get("mainFooter"));
        SqlTable mainFooter = entity.getData(mainFooterName);
        String processFooterName=ConvertLib.toString(module.getParam().get("processFooter"));
        SqlTable processFooter = entity.getData(processFooterName);
        String matFooterName=ConvertLib.toString(module.getParam().get("matFooter"));
        SqlTable matFooter = entity.getData(matFooterName);

        if (mainFooter == null || processFooter == null || matFooter == null) {
            return;
        }

        PapdLocal papdEJB = TrdgEJBLib.getPapdEJB();

        // Source ids are joined after -1, e.g. {3→101, 5→102} gives "-1,101,102"; HashMap order
        // means the id order is not fixed.
        StringBuffer asbSourceIds = new StringBuffer("-1");
        for (int mainFooterRec : mainFooterRecMap.keySet()) {
            asbSourceIds.append("," + mainFooterRecMap.get(mainFooterRec));
        }

        /**
         * mainData
         * bompt
         * bomt
         * myPriceTable
         * myDualUnitTable
         */
        List<SqlTable> papdInfos = papdEJB.loadAsbData(
                main.getLong(1, "beId")
                , asbSourceIds.toString()
                , main.getValueStr(1, "tDate")
                , sourceBomType);
        // Positions 0 to 4 follow loadAsbData's return order, and the split below relies on it.
        Map<Integer, List<SqlTable>> papdInfoMap = new HashMap<>();

        if (papdInfos != null) {
            SqlTable mainData = papdInfos.get(0);
            SqlTable bompt = papdInfos.get(1);
            SqlTable bomt = papdInfos.get(2);
            SqlTable myPriceTable = papdInfos.get(3);
            SqlTable myDualUnitTable = papdInfos.get(4);

            // The combined result is split per footer row: header rows by id, process and material
            // rows by hId matching that row's asbSourceId. The price and dual-unit tables are
            // passed to every row in full.
            for (int mainFooterRec : mainFooterRecMap.keySet()) {
                long asbSourceId = mainFooterRecMap.get(mainFooterRec);

                List<SqlTable> papdInfo = ListLib.newList();
                SqlTable mainData_temp = mainData.genEmptyTable();
                ITableAppend append = new TableAppendAuto(mainData_temp, mainData) {
                    @Override
                    public boolean condition() {
                        return mainData.getLong(this.incRow, "id") == asbSourceId;
                    }
                };

                append.action();
                papdInfo.add(mainData_temp);

                SqlTable bompt_temp = bompt.genEmptyTable();
                append = new TableAppendAuto(bompt_temp, bompt) {
                    @Override
                    public boolean condition() {
                        return bompt.getLong(this.incRow, "hId") == asbSourceId;
                    }
                };

                append.action();
                papdInfo.add(bompt_temp);

                SqlTable bomt_temp = bomt.genEmptyTable();
                append = new TableAppendAuto(bomt_temp, bomt) {
                    @Override
                    public boolean condition() {
                        return bomt.getLong(this.incRow, "hId") == asbSourceId;
                    }
                };

                append.action();
                papdInfo.add(bomt_temp);

                papdInfo.add(MacSqlTableLib.copyTable(myPriceTable));
                papdInfo.add(MacSqlTableLib.copyTable(myDualUnitTable));

                papdInfoMap.put(mainFooterRec, papdInfo);
            }
        }

        // When loadAsbData returned null the map stays empty, so no footer rows are cleared or
        // rebuilt and the final cleanup is skipped too.
        if (papdInfoMap != null && papdInfoMap.size() > 0) {
            for (int mainFooterRec : papdInfoMap.keySet()) {
                List<SqlTable> papdInfo = papdInfoMap.get(mainFooterRec);
                //替换原db有效bom 数据用于生单
                List<LoadBomDataSourceHelper> LoadBomDataSourceHelperList = TradeUtil.getLoadBomDataSourceHelper();
                for(LoadBomDataSourceHelper loadBomHelper : LoadBomDataSourceHelperList) {
                    if(loadBomHelper != null){
                        papdInfo = loadBomHelper.updateBomDataSourceData(entity, 1, mainFooterRec, papdInfo, sourceBomType);
                    }
                }

                // Old process and material rows under this key are deleted before rebuilding, so a
                // reload replaces them instead of duplicating them; the deletion happens even when
                // papdInfo ends up null.
                String footerKey = MacUtil.getFooterKey(mainFooter, mainFooterRec);

                //清除生产工序
                ITableDelete delete = new TableDeleteAdapter(processFooter) {
                    @Override
                    public boolean condition() {
                        return MacUtil.getFooterKey(processFooter, this.srcRow).equals(footerKey);
                    }
                };

                delete.action();

                //清除生产材料
                delete = new TableDeleteAdapter(matFooter) {

                    @Override
                    public boolean condition() {
                        return MacUtil.getFooterKey(matFooter, this.srcRow).equals(footerKey);
                    }
                };

                delete.action();

                if (papdInfo != null) {
                    int qtyDeci = TradeUtil.getQtyDecimal(beId, moduleName);
                    int dualQtyDeci = TradeUtil.getDualQtyDecimal(beId, moduleName);
                    int ucDeci = TradeUtil.getUcDecimal(beId);

                    ProLocal proEJB = MacEJBLib.getProEJB();

                    SqlTable mainData = papdInfo.get(0);
                    SqlTable bompt = papdInfo.get(1);
                    SqlTable bomt = papdInfo.get(2);
                    SqlTable myPriceTable = papdInfo.get(3);
                    SqlTable myDualUnitTable = papdInfo.get(4);

                    // Index lookups use composite keys; the price index is probed with the row's
                    // proId and unitId, and the dual-unit index with proId and dualUnitId.
                    TableStaticIndexAdapter myPriceTableIndex = MacUtil.getStaticIndex(myPriceTable, new String[]{
                            "proId", "priceId"
                    });

                    TableStaticIndexAdapter myDualUnitTableIndex = MacUtil.getStaticIndex(myDualUnitTable, new String[]{
                            "proId", "dualUnitId"
                    });

                    //默认币别
                    if (mainFooter.getLong(mainFooterRec, "asbCurId") <= 0 &&
                            mainData != null && mainData.size() > 0) {

                        // Currency and rate are copied from the source header only when the row
                        // has no currency yet.
                        mainFooter.setValue(mainFooterRec, "asbCurId", mainData.getLong(1, "asbCurId"));
                        mainFooter.setValue(mainFooterRec, "asbRate", mainData.getValueNum(1, "asbRate"));
                    }
                    //预设异动方式
                    if (mainFooter.getLong(mainFooterRec, "asbFlowTypeId") <= 0) {
                        // A default asb flow type is filled in only when the row has none.
                        mainFooter.setValue(mainFooterRec, "asbFlowTypeId", TradeUtil.getDefFlowType(beId, "asb"));
                    }

                    long asbCurId = mainFooter.getLong(mainFooterRec, "asbCurId");
                    double asbRate = mainFooter.getValueNum(mainFooterRec, "asbRate");

                    // Source currency and rate start equal to the row's own, so no conversion
                    // happens unless a source header supplies different ones.
                    long sourceCurId = asbCurId;
                    double sourceRate = asbRate;

                    // qtyRatio scales source quantities to this row; it stays 1 when there is no
                    // source header.
                    double qty = mainFooter.getValueNum(mainFooterRec, "asbQty");
                    double qtyRatio = 1;

                    double dualQty = mainFooter.getDouble(mainFooterRec, "dualQty");
                    double dualQtyRatio = 1;

                    if (mainData != null && mainData.size() > 0) {
                        sourceCurId = mainData.getLong(1, "asbCurId");
                        sourceRate = mainData.getValueNum(1, "asbRate");

                        // When units differ, the row qty is moved into the source header's unit:
                        // qty × row ratioN/ratioD (1/1 when the price table has no match) × header
                        // ratioD/ratioN. Example: qty 5 with a row ratio of 10/1 and a header
                        // ratio of 1/1 gives 50.
                        if (mainFooter.getLong(mainFooterRec, "unitId") != mainData.getLong(1, "unitId")) {
                            int row = myPriceTableIndex.seek(MacUtil.getIndexStr(mainFooter, mainFooterRec, new String[]{
                                    "proId", "unitId"
                            }));
                            //转换 ex:1 PCS=10 PNL 时, 以提供值 10 为准--规格单位(多)/库存单位
                            int ratio_n = 1;
                            int ratio_d = 1;
                            if (row > 0) {
                                ratio_n = myPriceTable.getInteger(row, "ratioN");
                                ratio_d = myPriceTable.getInteger(row, "ratioD");
                            }

                            qty = MathLib.round(qty * ratio_n / ratio_d * mainData.getValueNum(1, "ratioD") / mainData.getValueNum(1, "ratioN"), qtyDeci);
                        }

                        // Example: a converted qty of 50 against a header rqty of 25 gives 2,
                        // which doubles copied hours and material needs.
                        qtyRatio = qty / mainData.getValueNum(1, "rqty");

                        //双单位转换倍率
                        if (mainFooter.getLong(mainFooterRec, "dualUnitId") != mainData.getLong(1, "dualUnitId")) {
                            // Same conversion for the dual unit, using the dualRatioN and
                            // dualRatioD columns.
                            int row = myDualUnitTableIndex.seek(MacUtil.getIndexStr(mainFooter, mainFooterRec, new String[]{
                                    "proId", "dualUnitId"
                            }));

                            int ratio_n = 1;
                            int ratio_d = 1;
                            if (row > 0) {
                                ratio_n = myDualUnitTable.getInteger(row, "dualRatioN");
                                ratio_d = myDualUnitTable.getInteger(row, "dualRatioD");
                            }

                            dualQty = MathLib.round(dualQty * ratio_n / ratio_d * mainData.getValueNum(1, "dualRatioD") / mainData.getValueNum(1, "dualRatioN"), dualQtyDeci);

                        }

                        // With a ratio of 0, every copied material dualQty is multiplied down to
                        // 0.
                        if (mainData.getValueNum(1, "dualQty") > 0) {
                            dualQtyRatio = dualQty / mainData.getValueNum(1, "dualQty");
                        } else {
                            dualQtyRatio = 0;   //不拆分 双数量 需记录数量
                        }
                    }

                    // Parent product and lot are stamped on every new process and material row.
                    long pproId = mainFooter.getLong(mainFooterRec, "proId");
                    String pLot = mainFooter.getValueStr(mainFooterRec, "lot");

                    if (bompt != null && bompt.size() > 0) {
                        for (int sourceProcessIndex = 1; sourceProcessIndex <= bompt.size(); sourceProcessIndex++) {

                            // footerKey is written again after the copy, so a value copied from
                            // the source row cannot remain.
                            int processIndex = processFooter.addRow();
                            processFooter.setValue(processIndex, "footerKey", footerKey);
                            MacUtil.copyRowExceptSys(sourceProcessIndex, bompt, processIndex, processFooter);

                            //本币可能不一样---注意类型栏位
                            if (asbCurId != sourceCurId) {
                                // Converts the source unit cost into the row's currency: uc ×
                                // sourceRate / asbRate, so 100 at rate 7 into rate 1 becomes 700.
                                processFooter.setValue(processIndex, "uc", MathLib.round(processFooter.getValueNum(processIndex, "uc")
                                        * sourceRate / asbRate, ucDeci));
                            }

                            if (processFooter.getValueStr(processIndex, "costUnitPer").equals("cu")) {
                                // Only "cu" rows scale their hours, rounded to 2 decimals; "unit"
                                // and "udf" costs do not use qtyRatio.
                                processFooter.setValue(processIndex, "hour", MathLib.round(processFooter.getDouble(processIndex, "hour") * qtyRatio, 2));
                            }

                            processFooter.setValue(processIndex, "pproId", pproId);
                            processFooter.setValue(processIndex, "pLot", pLot);
                            processFooter.setValue(processIndex, "footerKey", footerKey);
                            // ndFooterKey is cleared and regenerated so the new process row gets
                            // its own key instead of the source's.
                            processFooter.setValue(processIndex, "ndFooterKey", "");

                            MacUtil.genNdFooterkey(processIndex, processFooter);

                            // pc uses the raw asbQty, not the unit-converted qty.
                            double proQty = mainFooter.getValueNum(mainFooterRec, "asbQty");
                            calc_process_pc(proQty, processFooter, processIndex, beId);

                            String ndFooterKey = processFooter.getValueStr(processIndex, "ndFooterKey");
                            // The source nd key selects which source materials belong to this
                            // process; copied materials are tagged with the new process's key.
                            String sourceNdFooterKey = MacUtil.getNdFooterKey(bompt, sourceProcessIndex);

                            // Product master info for all source materials is fetched once for
                            // each process row.
                            if (bomt != null && bomt.size() > 0) {
                                //预设为从来源Bom转入(all)
                                SqlTable proInfo = proEJB.getProcoInfo(beId + "", MacXMLUtil.buildXmlString(bomt, new String[]{
                                        "proId"
                                }));

                                for (int sourceMatIndex = 1; sourceMatIndex <= bomt.size(); sourceMatIndex++) {
                                    if (MacUtil.getNdFooterKey(bomt, sourceMatIndex).equals(sourceNdFooterKey)) {
                                        int matIndex = matFooter.addRow();

                                        MacUtil.copyRowExceptSys(sourceMatIndex, bomt, matIndex, matFooter);

                                        // Needs and dual quantities are scaled by their ratios and
                                        // kept to 8 decimals.
                                        matFooter.setValue(matIndex, "qtyNeed", MathLib.round(matFooter.getValueNum(matIndex, "qtyNeed") * qtyRatio, 8));
                                        matFooter.setValue(matIndex, "dualQty", MathLib.round(matFooter.getValueNum(matIndex, "dualQty") * dualQtyRatio, 8));

                                        if (asbCurId != sourceCurId) {
                                            matFooter.setValue(matIndex, "uc", MathLib.round(matFooter.getValueNum(matIndex, "uc") * sourceRate / asbRate, ucDeci));
                                        }

                                        matFooter.setValue(matIndex, "pproId", pproId);
                                        matFooter.setValue(matIndex, "pLot", pLot);
                                        // Location defaults to the document header and is replaced
                                        // by the product's own locId when that is positive.
                                        matFooter.setValue(matIndex, "locId", main.getLong(1, "locId"));

                                        matFooter.setValue(matIndex, "footerKey", footerKey);

                                        matFooter.setValue(matIndex, "ndFooterKey", ndFooterKey);

                                        if (proInfo != null) {
                                            //以下属性于来源单不会有其住值
                                            int rec = MacSqlTableLib.seek(proInfo, new String[]{
                                                    "proId"
                                            }, matFooter, matIndex);
                                            // When the product is found, lot, inventory, dual-unit
                                            // and catch-weight attributes are taken from the
                                            // product master.
                                            if (rec > 0) {
                                                matFooter.setValue(matIndex, "useLotno", proInfo.getValue(rec, "useLotno"));
                                                matFooter.setValue(matIndex, "soleLotno", proInfo.getValue(rec, "soleLotno"));
                                                matFooter.setValue(matIndex, "inventoryItem", proInfo.getValue(rec, "inventoryItem"));
                                                matFooter.setValue(matIndex, "dualUnitNeed", proInfo.getValue(rec, "dualUnitNeed"));
                                                matFooter.setValue(matIndex, "catchWeightNeed", proInfo.getValue(rec, "catchWeightNeed"));
                                                matFooter.setValue(matIndex, "catchWeightUnit", proInfo.getValue(rec, "catchWeightUnit"));

                                                if (proInfo.getLong(rec, "locId") > 0) {
                                                    matFooter.setValue(matIndex, "locId", proInfo.getLong(rec, "locId"));
                                                }
                                            }
                                        }

                                        // Order matters: lot, then rdFooterKey, then matUc, which
                                        // must run last so it uses the converted uc and the scaled
                                        // qtyNeed.
                                        TradeUtil.generateLot(moduleName, beId, matIndex, matFooter, null, "lot", "proId");

                                        MacUtil.genRdFooterkey(matIndex, matFooter);

                                        calc_mat_matUc(matFooter, matIndex, beId);
                                    }
                                }

                            }
                        }
                    }
                }
            }

            //清除无明细关联的BOM异常数据=====
            ITableDelete delete = new TableDeleteAdapter(processFooter) {
                @Override
                public boolean condition() {
                    // Runs once after all rows are rebuilt and drops process rows whose footerKey
                    // reads as null.
                    return processFooter.getValueStr(srcRow, "footerKey") == null;
                }
            };
            delete.action();

            //清除无明细关联的BOM异常数据
            delete = new TableDeleteAdapter(matFooter) {
                @Override
                public boolean condition() {
                    return matFooter.getValueStr(srcRow, "footerKey") == null;
                }
            };
            // Same cleanup for material rows.
            delete.action();
        }
    }
}
