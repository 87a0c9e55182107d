/*
 * Builds the data set for a printed inventory document report, with the module named in the report
 * DTO supplying the physical table names for the header ("main"), detail lines ("t"), lot numbers
 * ("tlot") and discount/charge lines ("disc"). genIdsData sends those table names and the selected
 * document ids to the prtinventorytemplate stored procedure. initReportStru registers one alias
 * per result table through the shared counter field. adjustData then adds derived header totals,
 * per-line display text, photo, quantity and lot fields, links reference tables by id and attaches
 * the detail and discount tables as subreports keyed by udfId.
 */
package com.zaldator.erp.trdg.ireport.provider.inventorytemplate;

import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.data.ireport.CawReportSqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.ireport.MacJRDataSourceUtil;
import com.zaldator.erp.core.share.util.MacReportUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.trdg.ireport.TradeModuleProvider;
import com.zaldator.erp.trdg.share.data.ireport.TradeJRDataSoruceUtil;
import com.zaldator.erp.trdg.share.data.ireport.inventorytemplate.InventoryTemplateJrDto;

import java.util.HashMap;
import java.util.Map;

public class InventoryTemplateProvider extends TradeModuleProvider {

    /**
     * Alias index passed into and taken back from every setAlias call in initReportStru; because
     * it is an instance field, a second initReportStru call on the same provider continues from
     * the last value instead of restarting at -1.
     */
    private int i = -1;

    /**
     * Returns null when the report DTO is not an InventoryTemplateJrDto, and that null makes
     * initReportStru, adjustData and getTableName return early without doing anything.
     */
    private Module getModule() {
        Module module = null;
        if(this.getReportDto() instanceof InventoryTemplateJrDto){
            final InventoryTemplateJrDto moduleReportDto = (InventoryTemplateJrDto) this.getReportDto();
            final String moduleName = moduleReportDto.getModuleName();
            module = CawGlobal.getModule(moduleName);
        }

        return module;
    }

    public void initReportStru(final CawReportDataSet reData) {
        reData.setQuery(0);
        final Module module = this.getModule();
        if(module == null) { return; }
        final String mainName = module.getMainTable();
        final String tName = ConvertLib.toString(module.getParam().get("mainFooter"));
        final String tlotName = ConvertLib.toString(module.getParam().get("mainLotno"));
        final String discName = ConvertLib.toString(module.getParam().get("mainDisc"));

        // main master 0
        this.i = MacReportUtil.setAlias(reData, this.i,"main",mainName);
        // main detail 1
        this.i = MacReportUtil.setAlias(reData, this.i,"t",tName);
        // The lot and discount aliases use table names taken from the module's "mainLotno" and
        // "mainDisc" params, the same names getTableName sends to the procedure.
        this.i = MacReportUtil.setAlias(reData, this.i,"tlot",tlotName);
        this.i = MacReportUtil.setAlias(reData, this.i,"disc",discName);
        // other reference
        this.i = MacReportUtil.setAlias(reData, this.i,"cur","cur");
        this.i = MacReportUtil.setAlias(reData, this.i,"dept","dept");
        this.i = MacReportUtil.setAlias(reData, this.i,"staff","staff");
        this.i = MacReportUtil.setAlias(reData, this.i,"loc","loc");
        this.i = MacReportUtil.setAlias(reData, this.i,"doctype","doctype");
        this.i = MacReportUtil.setAlias(reData, this.i,"virDept","virdept");
        this.i = MacReportUtil.setAlias(reData, this.i,"cus","cus");
        this.i = MacReportUtil.setAlias(reData, this.i,"ven","ven");
        this.i = MacReportUtil.setAlias(reData, this.i,"pro","pro");
        this.i = MacReportUtil.setAlias(reData, this.i,"proco","proco");
        this.i = MacReportUtil.setAlias(reData, this.i,"photo","prophoto");
        // The alias "ratio" is bound to the price table; adjustData passes it to calc_tran_ttl_qty
        // as the ratio source.
        this.i = MacReportUtil.setAlias(reData, this.i,"ratio","price");
        this.i = MacReportUtil.setAlias(reData, this.i,"chacc","chacc");
        // The user table is registered twice, as "siguser" and "apvuser", so each can be related
        // to the header separately in adjustData.
        this.i = MacReportUtil.setAlias(reData, this.i,"siguser","user");
        this.i = MacReportUtil.setAlias(reData, this.i,"apvuser","user");
    }

    @Override
    public void adjustData(final CawReportDataSet reData) {
        super.adjustData(reData);
        final Module module = this.getModule();
        if(module == null) { return; }
        final InventoryTemplateJrDto jrDto = (InventoryTemplateJrDto)this.getReportDto();
        final String moduleName = jrDto.getModuleName();

        // The currency table is adjusted with the DTO's say-total language before any other
        // derived field is built.
        this.handleCurI18nField(reData.getSqlResult("cur"), jrDto.getSayTotallang());

        this.handleHtmlField(reData,jrDto);

        // Totals are computed from the raw header, detail and discount rows before any relations
        // or subreports are set up below.
        this.gen_ttlAmt(jrDto,reData.getSqlResult("main"),reData.getSqlResult("t"),reData.getSqlResult("disc"));

        //first
        this.gen_displaycode(reData.getSqlResult("t"), jrDto);
        //second
        this.gen_discCount(reData.getSqlResult("main"),reData.getSqlResult("disc"));

        // Photos are matched to detail rows through their proId and are controlled by the DTO's
        // print-photo flag.
        MacJRDataSourceUtil.assignPhotoTable(reData, "t", "photo", jrDto.getPrtPhoto(),jrDto.getPhoto(), "proId");

        TradeJRDataSoruceUtil.calc_tran_ttl_qty(reData.getSqlResult("t"), reData.getSqlResult("main"), reData.getSqlResult("ratio"), jrDto.isPrtTTLQty(), jrDto.getPrtUnitType(), "udfId");

        this.gen_lotno_list(reData.getSqlResult("t"), reData.getSqlResult("tlot"), "udfId", moduleName);

        TradeJRDataSoruceUtil.gen_displayqty(jrDto.getBeId(), jrDto.getModuleName(), reData.getSqlResult("t"), jrDto.getLangCode());

        // The two user aliases use the three-argument form keyed on udfId, while every later call
        // maps a foreign-key column of main, t or disc to a column of the reference table (id, or
        // hId for proco).
        reData.setRelationTo("main", "udfId", "siguser");
        reData.setRelationTo("main", "udfId", "apvuser");
        reData.setRelationTo("main", "curId", "id", "cur");
        reData.setRelationTo("main", "cnDeptId", "id", "dept");
        reData.setRelationTo("main", "staffId", "id", "staff");
        reData.setRelationTo("main", "locId", "id", "loc");
        reData.setRelationTo("main", "doctypeId", "id", "doctype");
        reData.setRelationTo("main", "virDeptId", "id", "virDept");
        reData.setRelationTo("main", "cusId", "id", "cus");
        reData.setRelationTo("main", "venId", "id", "ven");
        reData.setRelationTo("t", "proId", "id", "pro");
        reData.setRelationTo("t", "proId", "hId", "proco");
        reData.setRelationTo("disc", "accId", "id", "chacc");

        // Detail rows, with their product and product-company references, and discount rows, with
        // their account reference, become subreports of the header grouped by udfId.
        reData.assignSubReport("main", "t", new String[]{"pro","proco"}, "udfId");
        reData.assignSubReport("main", "disc", new String[]{"chacc"}, "udfId");

    }

    @Override
    public CawReportDataSet genIdsData() {
        // The parent's returned data set is discarded; only the procedure call below produces the
        // result.
        super.genIdsData();

        final SqlTable tableName = this.getTableName();
        // The table-name rows are serialised to XML using only the tableType and tableName
        // columns.
        final String tableNameStr = MacXMLUtil.buildXmlString(tableName,new String[]{"tableType","tableName"});
        final InventoryTemplateJrDto jrDto = (InventoryTemplateJrDto)this.getReportDto();

        // Each argument is escaped by toSqlLiteral and wrapped in single quotes before being
        // concatenated into the CALL statement.
        final String sql = "{CALL prtinventorytemplate('" + toSqlLiteral(jrDto.getMainIdString()) + "', '" + toSqlLiteral(jrDto.getModuleName()) + "', '" + toSqlLiteral(tableNameStr) + "')}";
        final MacQuery query = new MacQuery();
        query.setQuery(sql);
        return this.fillAndAdjustData(query);
    }

    /**
     * Doubles backslashes, then doubles single quotes, so O'Neil\x becomes O''Neil\\x; a null
     * input is returned as null.
     */
    private static String toSqlLiteral(final String value) {
        if(value == null) { return null; }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Builds a four-row table, in the order main, t, tlot, disc, pairing each alias type with the
     * module's real table name; returns null when no module is found.
     */
    private SqlTable getTableName() {

        final Module module = this.getModule();
        if(module == null) { return null; }
        final String mainName = module.getMainTable();
        final String tName = ConvertLib.toString(module.getParam().get("mainFooter"));
        final String tlotName = ConvertLib.toString(module.getParam().get("mainLotno"));
        final String discName = ConvertLib.toString(module.getParam().get("mainDisc"));
        SqlTable tableName = new SqlTable();
        tableName.addField(new SqlTableField("tableType",String.class));
        tableName.addField(new SqlTableField("tableName",String.class));
        int rec = tableName.addRow();

        tableName.setValue(rec,"tableType","main");
        tableName.setValue(rec,"tableName", mainName);
        rec = tableName.addRow();
        tableName.setValue(rec,"tableType","t");
        tableName.setValue(rec,"tableName", tName);
        rec = tableName.addRow();
        tableName.setValue(rec,"tableType","tlot");
        tableName.setValue(rec,"tableName", tlotName);
        rec = tableName.addRow();
        tableName.setValue(rec,"tableType","disc");
        tableName.setValue(rec,"tableName", discName);
        return tableName;

    }

    /**
     * Writes a displayCode column on each detail row (rows are 1-based): the bDesc text after
     * br2nl, converted in styled mode when the text format is "richText", followed by dDesc,
     * joined with a newline; bDesc "A" and dDesc "B" give "A\nB", and an empty bDesc gives just
     * "B".
     */
    protected void gen_displaycode(final CawReportSqlTable query, final InventoryTemplateJrDto jrDto) {
        query.addField(new SqlTableField("displayCode", String.class));
        final boolean styledText = "richText".equals(jrDto.getPrtTextFormat());
        String mytemp;
        String mydisplay = "";
        for(int i = 1; i <= query.size(); i++) {
            mydisplay = "";
            if(jrDto.isPrtBDesc()) {
                mytemp = query.getString(i, "bDesc");
                if(!mytemp.isEmpty()) {
                    mydisplay = mydisplay + (mydisplay.isEmpty() ? "" : "\n") + br2nl(mytemp, styledText);
                }
            }
            // dDesc is left out whenever HTML text printing is on, even if printing it is
            // requested.
            if(jrDto.isPrtDDesc() && !jrDto.isPrtTextHtml()) {
                mytemp = query.getString(i, "dDesc");
                if(!mytemp.isEmpty()) {
                    mydisplay = mydisplay + (mydisplay.isEmpty() ? "" : "\n") + mytemp;
                }
            }
            query.setString(i, "displayCode", mydisplay);

        }
    }

    /**
     * Derives per-header totals by udfId from the detail and discount rows and writes them into
     * the header only for columns that the query did not already return.
     */
    protected void gen_ttlAmt(final InventoryTemplateJrDto jrDto, final CawReportSqlTable main, final CawReportSqlTable t, final CawReportSqlTable disc) {
        final long beId = jrDto.getBeId();
        final Map<Long, Double> totalamtMap = new HashMap<>();
        for(int i = 1; i <= t.size(); i++) {
            final long udfId = t.getLong(i, "udfId");
            double totalamt = 0.0;
            if(totalamtMap.containsKey(udfId)) {
                totalamt = ConvertLib.toDouble(totalamtMap.get(udfId));
            }
            totalamt += MathLib.round(t.getDouble(i, "amt"),
                    MacUtil.getAmtDecimal(beId));
            totalamtMap.put(udfId, totalamt);
        }

        final Map<Long, Double> ttlChargeMap = new HashMap<>();
        final Map<Long, Double> ttlDiscountMap = new HashMap<>();
        for(int i = 1; i <= disc.size(); i++) {
            final long udfId = disc.getLong(i, "udfId");
            // Discount rows with accId 0 are skipped; among the rest, only c_d "charge" counts as
            // a charge, and every other value, null included, is added to the discounts.
            if(disc.getLong(i, "accId") != 0L) {
                if("charge".equals(disc.getString(i, "c_d"))) {
                    double ttlCharge = 0.0;
                    if(ttlChargeMap.containsKey(udfId)) {
                        ttlCharge = ConvertLib.toDouble(ttlChargeMap.get(udfId));
                    }
                    ttlCharge += MathLib.round(disc.getDouble(i, "amt"),
                            MacUtil.getAmtDecimal(beId));
                    ttlChargeMap.put(udfId, ttlCharge);
                }else {
                    double ttlDiscount = 0.0;
                    if(ttlDiscountMap.containsKey(udfId)) {
                        ttlDiscount = ConvertLib.toDouble(ttlDiscountMap.get(udfId));
                    }
                    ttlDiscount += MathLib.round(disc.getDouble(i, "amt"),
                            MacUtil.getAmtDecimal(beId));
                    ttlDiscountMap.put(udfId, ttlDiscount);
                }
            }
        }

        // An existing column is neither replaced nor overwritten; each flag records whether the
        // column was added here, so only new columns are filled below.
        boolean needAddTtlAmt = false;
        if(!main.isFieldExist("ttlAmt")) {
            main.addField(new SqlTableField("ttlAmt", Double.class));
            needAddTtlAmt = true;
        }
        boolean needAddAmt = false;
        if(!main.isFieldExist("amt")) {
            main.addField(new SqlTableField("amt", Double.class));
            needAddAmt = true;
        }
        boolean needAddTtlDisc = false;
        if(!main.isFieldExist("ttlDisc")) {
            main.addField(new SqlTableField("ttlDisc", Double.class));
            needAddTtlDisc = true;
        }
        boolean needAddTtlCharge = false;
        if(!main.isFieldExist("ttlCharge")) {
            main.addField(new SqlTableField("ttlCharge", Double.class));
            needAddTtlCharge = true;
        }
        for(int i = 1; i <= main.size(); i++) {
            final long udfId = main.getLong(i, "udfId");
            // A header with no detail or discount rows gets 0 for each missing total.
            double totalamt = 0.0;
            if(totalamtMap.containsKey(udfId)) {
                totalamt = ConvertLib.toDouble(totalamtMap.get(udfId));
            }
            double ttlCharge = 0.0;
            if(ttlChargeMap.containsKey(udfId)) {
                ttlCharge = ConvertLib.toDouble(ttlChargeMap.get(udfId));
            }
            double ttlDiscount = 0.0;
            if(ttlDiscountMap.containsKey(udfId)) {
                ttlDiscount = ConvertLib.toDouble(ttlDiscountMap.get(udfId));
            }
            if(needAddTtlAmt) {
                main.setValue(i, "ttlAmt", totalamt);
            }
            if(needAddAmt) {
                // The net amount is the line total plus charges minus discounts, rounded again;
                // for example 15.00 + 2.50 - 1.00 gives 16.50.
                main.setValue(i, "amt", MathLib.round(totalamt + ttlCharge - ttlDiscount, MacUtil.getAmtDecimal(Long.valueOf(beId))));
            }
            if(needAddTtlDisc) {
                main.setValue(i, "ttlDisc", ttlDiscount);
            }
            if(needAddTtlCharge) {
                main.setValue(i, "ttlCharge", ttlCharge);
            }
        }
    }
}
