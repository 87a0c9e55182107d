/*
 * Builds the data set behind the sales quotation printout. genIdsData calls the stored procedure
 * prtqu with the selected ids, and fillAndAdjustData runs that query and collects its result
 * tables in order. It then appends one more table, either prospect rows or a copy of the client
 * table, and runs the fixed sequence initReportStru, handleI18nField, adjustData,
 * handleFieldRight, handleFieldPattern and finReportData. initReportStru gives aliases in result
 * order: the fifth alias, cli, matches the table copied at index 4, and prospect, the last alias,
 * matches the appended table.
 */
package com.zaldator.erp.trdg.ireport.provider.qu;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.data.ireport.CawReportSqlTable;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.ireport.MacJRDataSourceUtil;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacJrVar;
import com.zaldator.erp.core.share.util.MacReportUtil;
import com.zaldator.erp.trdg.ireport.TradeModuleProvider;
import com.zaldator.erp.trdg.share.data.ireport.TradeJRDataSoruceUtil;
import com.zaldator.erp.trdg.share.data.ireport.qu.QuJrDto;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.logging.CawLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

public class SalesQuotationProvider extends TradeModuleProvider {
    /**
     * Starts at -1. initReportStru passes it into each setAlias call and stores the value that
     * call returns. It is never reset, so a second initReportStru call on the same instance
     * continues from the last stored value.
     */
    public int i = -1;

    public SalesQuotationProvider() {
    }

    /**
     * The alias order must follow the order of the tables returned by prtqu plus the one appended
     * table. Reordering these lines would put names on the wrong tables. Two aliases, siguser and
     * apvuser, both point at the user table.
     */
    public void initReportStru(CawReportDataSet reData) {
        reData.setQuery(0);
        this.i = MacReportUtil.setAlias(reData, this.i, "mainqu", "mainqu");
        this.i = MacReportUtil.setAlias(reData, this.i, "qut", "qut");
        this.i = MacReportUtil.setAlias(reData, this.i, "qudisc", "qudisc");
        this.i = MacReportUtil.setAlias(reData, this.i, "remqu", "remqu");
        this.i = MacReportUtil.setAlias(reData, this.i, "cli", "cus");
        this.i = MacReportUtil.setAlias(reData, this.i, "cur", "cur");
        this.i = MacReportUtil.setAlias(reData, this.i, "staff", "staff");
        this.i = MacReportUtil.setAlias(reData, this.i, "ratio", "price");
        this.i = MacReportUtil.setAlias(reData, this.i, "photo", "prophoto");
        this.i = MacReportUtil.setAlias(reData, this.i, "siguser", "user");
        this.i = MacReportUtil.setAlias(reData, this.i, "apvuser", "user");
        this.i = MacReportUtil.setAlias(reData, this.i, "qubompt", "qubompt");
        this.i = MacReportUtil.setAlias(reData, this.i, "qubomt", "qubomt");
        this.i = MacReportUtil.setAlias(reData, this.i, "cusacc", "cusacc");
        this.i = MacReportUtil.setAlias(reData, this.i, "dept", "dept");
        this.i = MacReportUtil.setAlias(reData, this.i, "virdept", "virdept");
        this.i = MacReportUtil.setAlias(reData, this.i, "pro", "pro");
        this.i = MacReportUtil.setAlias(reData, this.i, "proco", "proco");
        this.i = MacReportUtil.setAlias(reData, this.i, "chacc", "chacc");
        // This matches the test in fillAndAdjustData. When the data dictionary knows a prospect
        // table, the appended rows come from prospect; otherwise they are the client copy, so the
        // alias falls back to cus.
        this.i = MacReportUtil.setAlias(reData, this.i, "prospect", CawGlobal.getDDTable("prospect") != null ? "prospect" : "cus");
    }

    @Override
    public void adjustData(CawReportDataSet reData) {
        super.adjustData(reData);
        QuJrDto jrDto = (QuJrDto) getReportDto();
        handleHtmlField(reData, jrDto);
        handleCurI18nField(reData.getSqlResult("cur"), jrDto.getSayTotallang());
        this.gen_displaycode(reData.getSqlResult("qut"), jrDto);
        this.gen_displaycode(reData.getSqlResult("qubomt"), jrDto);
        // Dimension and volume text are built here from the caller's flags, before the business
        // entity narrowing at the end of this method.
        this.gen_dimension(reData.getSqlResult("mainqu"), reData.getSqlResult("qut"),jrDto.isPrtDimension(),jrDto.isPrtVolume());
        this.gen_ctnLabelField(reData.getSqlResult("qut"));
        this.gen_discCount(reData.getSqlResult("mainqu"), reData.getSqlResult("qudisc"));
        MacJRDataSourceUtil.assignPhotoTable(reData, "qut", "photo", jrDto.getPrtPhoto(), jrDto.getPhoto(), "proId");
        TradeJRDataSoruceUtil.calc_tran_ttl_qty(reData.getSqlResult("qut"), reData.getSqlResult("mainqu"),reData.getSqlResult("ratio"), jrDto.isPrtTTLQty(), jrDto.getPrtUnitType(), "quId");
        TradeJRDataSoruceUtil.gen_displayqty(jrDto.getBeId(), jrDto.getModuleName(), reData.getSqlResult("qut"), jrDto.getLangCode());
        // Relations join a child alias to mainqu or qut on a key. The four-argument form names the
        // parent field and the child key separately, for example mainqu.cusId to cli.id, and
        // mainqu.cusId to cusacc.hId.
        reData.setRelationTo("mainqu", "quId", "remqu");
        reData.setRelationTo("mainqu", "cusId", "id", "cli");
        reData.setRelationTo("mainqu", "curId", "id", "cur");
        reData.setRelationTo("mainqu", "staffId", "id", "staff");
        reData.setRelationTo("mainqu", "quId", "siguser");
        reData.setRelationTo("mainqu", "quId", "apvuser");
        reData.setRelationTo("mainqu", "cusId", "hId", "cusacc");
        reData.setRelationTo("mainqu", "cnDeptId", "id", "dept");
        reData.setRelationTo("mainqu", "virDeptId", "id", "virdept");
        reData.setRelationTo("qut", "proId", "id", "pro");
        reData.setRelationTo("qut", "proId", "hId", "proco");
        reData.setRelationTo("qudisc", "accId", "id", "chacc");
        reData.setRelationTo("mainqu", "prospectId", "id", "prospect");
        reData.assignSubReport("mainqu", "qut", new String[]{"pro", "proco"}, "quId");
        reData.assignSubReport("mainqu", "qudisc", new String[]{"qudisc"}, "quId");
        // Bill of materials rows nest two levels below qut. qubompt is keyed by quId and
        // footerKey, and qubomt adds ndFooterKey.
        reData.assignSubReport("qut", "qubompt", (String[]) null, new String[]{"quId", "footerKey"});
        reData.assignSubReport("qubompt", "qubomt", (String[]) null, new String[]{"quId", "footerKey", "ndFooterKey"});
        reData.setColumnDesc("mainqu", new String[]{"quId", "code", "man", "email", "telCountry", "telArea", "tel", "faxCountry", "faxArea", "fax", "doctypeCode", "doctypeDesc", "virDeptCode", "virDeptDesc"}, new String[]{"ce01_trdg.quno", "ce01_trdg.quno", "ce01_core.contactPerson", "ce01_core.manEmail", "ce01_core.manTelCountry", "ce01_core.manTelArea","ce01_core.manTel", "ce01_core.manFaxCountry", "ce01_core.manFaxArea","ce01_core.manFax", "ce01_core.doctypeCode", "ce01_core.doctypeDesc", "ce01_core.virDeptCode", "ce01_core.virDeptDesc"});
        reData.setColumnDesc("qut", new String[]{"quId", "proCode", "unitCode", "packingUnitCode", "innerUnitCode" }, new String[]{"ce01_trdg.quno", "ce01_core.proCode", "ce01_core.unitCode", "ce01_core.packingUnit", "ce01_core.inner_unit"});
        reData.setColumnDesc("qudisc", "quId", "ce01_trdg.quno");
        reData.setColumnDesc("remqu", new String[]{"quId", "shiptel", "shipfax"}, new String[]{"ce01_trdg.quno", "ce01_trdg.shiptel", "ce01_trdg.shipfax"});
        reData.setColumnDesc("staff", new String[]{"id", "code", "desc"}, new String[]{"ce01_core.staff", "ce01_core.staffCode", "ce01_core.staffDesc"});
        reData.setColumnDesc("cli", new String[]{"id", "code"}, new String[]{"ce01_core.cus", "ce01_core.cus"});
        reData.setColumnDesc("qubompt", new String[]{"quId", "processCode"}, new String[]{"ce01_trdg.quno", "ce01_core.processCode"});
        reData.setColumnDesc("qubomt", new String[]{"quId", "proCode", "unitCode", "processCode", "matcatCode","venCode"}, new String[]{"ce01_trdg.quno", "ce01_core.proCode", "ce01_core.unitCode", "ce01_core.processCode", "ce01_core.matcatCode", "ce01_core.venCode"});
        // Reads beId from record 1 of mainqu. Records are numbered from 1, as in the loops below,
        // so this assumes mainqu has at least one row.
        long beId = reData.getSqlResult("mainqu").getLong(1, "beId");
        boolean requiredPacking = TradeUtil.isRequiredPacking(beId);
        boolean requiredDimension = TradeUtil.isRequiredDimension(beId);
        boolean requiredWeight = TradeUtil.isRequiredWeight(beId);
        // Each flag stays true only if the user asked for it and the business entity requires it.
        // For example, a request for volume prints nothing when dimensions are not required for
        // that beId. handleFieldRight runs next and reads the narrowed dimension and volume flags.
        jrDto.setPrtPacking(requiredPacking && jrDto.isPrtPacking());
        jrDto.setPrtDimension(requiredDimension && jrDto.isPrtDimension());
        jrDto.setPrtVolume(requiredDimension && jrDto.isPrtVolume());
        jrDto.setPrtWeight(requiredWeight && jrDto.isPrtWeight());
    }

    @Override
    public void handleFieldRight(CawReportDataSet reData) {
        // Each setFieldRight call pairs a printed field, position by position, with the field it
        // is derived from. For example, mainqu.tel is paired with mainqu.cusId, and
        // mainqu.ttlTranQty with qut.qty.
        super.handleFieldRight(reData);
        QuJrDto jrDto = (QuJrDto) getReportDto();
        setFieldRight(reData, new String[]{"mainqu.man", "mainqu.telCountry", "mainqu.telArea", "mainqu.tel", "mainqu.fax","mainqu.doctypeCode", "mainqu.doctypeDesc", "mainqu.virDeptCode", "mainqu.virDeptDesc", "mainqu.ttlTranQty", "mainqu.ttlTranUnit"}, new String[]{"mainqu.manId", "mainqu.cusId", "mainqu.cusId", "mainqu.cusId", "mainqu.cusId", "mainqu.doctypeId", "mainqu.doctypeId", "mainqu.virDeptId", "mainqu.virDeptId", "qut.qty", "qut.unitId"});
        setFieldRight(reData, new String[]{"qut.proCode", "qut.unitCode", "qut.packingUnitCode", "qut.innerUnitCode"}, new String[]{"qut.proId", "qut.unitId", "qut.packingUnitId", "qut.innerUnitId"});
        setFieldRight(reData, new String[]{"remqu.shiptel", "remqu.shipfax"}, new String[]{"remqu.shipCodeId", "remqu.shipCodeId"});
        setFieldRight(reData, "staff", "mainqu.staffId");
        setFieldRight(reData, "cli", "mainqu.cusId");
        setFieldRight(reData, "cur", "mainqu.curId");
        setFieldRight(reData, "cusacc", "mainqu.cusId");
        setFieldRight(reData, "dept", "mainqu.cnDeptId");
        setFieldRight(reData, "virdept", "mainqu.virDeptId");
        setFieldRight(reData, "pro", "qut.proId");
        setFieldRight(reData, "proco", "qut.proId");
        setFieldRight(reData, "chacc", "qudisc.accId");
        setFieldRight(reData, "prospect", "mainqu.prospectId");
        // The boolean array marks which source fields feed displayCode, using the same conditions
        // gen_displaycode checks. bDesc counts only when printed, dDesc only when printed and not
        // HTML text, and refCode always counts.
        setFieldRight(reData, "qut.displayCode", new String[]{"qut.bDesc", "qut.dDesc", "qut.refCode"},new boolean[]{jrDto.isPrtBDesc(),jrDto.isPrtDDesc()&&!jrDto.isPrtTextHtml(), true});
        setFieldRight(reData, "qut.dimension", new String[]{"qut.length", "qut.width", "qut.height", "qut.volume"},new boolean[]{jrDto.isPrtDimension(),jrDto.isPrtDimension(),jrDto.isPrtDimension(),jrDto.isPrtVolume()});
        setFieldRight(reData, new String[]{"qubompt.processCode"}, new String[]{"qubompt.processId"});
        setFieldRight(reData, new String[]{"qubomt.proCode", "qubomt.unitCode", "qubomt.processCode", "qubomt.matcatCode","qubomt.venCode" }, new String[]{"qubomt.proId", "qubomt.unitId", "qubomt.processId", "qubomt.matcatId","qubomt.venId"});
    }

    @Override
    public CawReportDataSet genIdsData() {
        super.genIdsData();
        QuJrDto jrDto = (QuJrDto) getReportDto();
        // The main id string is placed inside the quoted procedure argument, so the resulting
        // query carries no bind parameters of its own.
        String sql = "{CALL prtqu('" +jrDto.getMainIdString()+ "')}";
        MacQuery query = new MacQuery();
        query.setQuery(sql);
        return fillAndAdjustData(query);
    }

    @Override
    public CawReportDataSet fillAndAdjustData(MacQuery query) {
        CawReportDataSet reData = new CawReportDataSet();
        SqlTable main = null;
        SqlTable cli = null;

        try (Connection conn = CawDs.getConnection()) {
            long start = System.currentTimeMillis();
            try (PreparedStatement pmt = CawDs.prepareStatement_Conn(conn, query.getPreparedQuery())) {
                CawLog.log(Level.INFO, query.getPreparedQuery());

                // JDBC parameters are numbered from 1 while query parameters are numbered from 0,
                // hence the i - 1. Date values are bound as Timestamp so the time of day is kept.
                for(int i = 1; i <= query.getParamCount(); ++i) {
                    Object obj = query.getParam(i - 1);
                    if (obj instanceof Date) {
                        pmt.setTimestamp(i, new Timestamp(((Date)obj).getTime()));
                    } else {
                        pmt.setObject(i, query.getParam(i - 1));
                    }
                }

                List<CawReportSqlTable> res = CawDs.getReportSqlTable(pmt);
                if (res == null || res.isEmpty()) {
                    return null;
                }

                for(int i = 0; i < res.size(); ++i) {
                    CawReportSqlTable sqlTable = res.get(i);
                    if (i == 0) {
                        // keep a copy of the main table before the prospect field is added
                        main = sqlTable.genCopy();
                        // The result table, not the copy, gains an empty Long prospectId column.
                        // That way the prospect relation set in adjustData has a field to join on
                        // even when the procedure does not return one.
                        if (!sqlTable.isFieldExist("prospectId")) {
                            sqlTable.addField(new SqlTableField("prospectId", Long.class));
                        }
                    } else if (i == 4) {
                        cli = sqlTable.genCopy();
                    }

                    reData.addResultSet(sqlTable);
                }

                CawLog.info(query.getPreparedQuery() + " -----query  time:" + (System.currentTimeMillis() - start) + "ms");
            }
        } catch (Exception e) {
            CawLog.logException(e);
            return null;
        }

        // The extra table is appended only when the result had at least five tables. Without it,
        // the prospect alias has no table of its own.
        if (main != null && cli != null) {
            // main was copied before prospectId was added, so this test is true only when the
            // procedure itself returned that column.
            if (main.isFieldExist("prospectId") && CawGlobal.getDDTable("prospect") != null) {
                SqlTable pro = MacSqlTableLib.selectDistinctTable(main, "prospectId");
                // Starting with 0 keeps the IN list from ever being empty. For example, distinct
                // prospect ids 7 and 9 give "0,7,9", and no prospects give just "0".
                String ids = "0";
                if (pro != null && pro.size() > 0) {
                    Iterator iterator = pro.iterator();

                    while(iterator.hasNext()) {
                        // The iterator yields record numbers, not values, so each one is used to
                        // read prospectId from that record.
                        Integer integer = (Integer)iterator.next();
                        int i = integer.intValue();
                        ids = ids + "," + pro.getLong(i, "prospectId");
                    }
                }

                SqlTable prospect = CawDs.getResult("select * from prospect where id in (" + ids + ");");
                reData.addResultSet(this.genReportSqlTable(prospect));
            } else {
                reData.addResultSet(this.genReportSqlTable(cli));
            }
        }

        // Aliases must be set before the later steps, since each of them looks tables up by alias.
        this.initReportStru(reData);
        this.handleI18nField(reData);
        this.adjustData(reData);
        this.handleFieldRight(reData);
        this.handleFieldPattern(reData);
        this.finReportData(reData);
        this.setReportDataSet(reData);
        return reData;
    }

    /**
     * Copies the field definitions, then copies each record value by field name. It leaves the new
     * table positioned at its first record.
     */
    public CawReportSqlTable genReportSqlTable(SqlTable myTable) {
        CawReportSqlTable reportTable = new CawReportSqlTable();
        Iterator fieldIterator = myTable.getFields().iterator();

        while(fieldIterator.hasNext()) {
            SqlTableField curField = (SqlTableField)fieldIterator.next();
            reportTable.addField(curField);
        }

        List<String> fields = myTable.getFieldsName();
        Iterator recIterator = myTable.iterator();

        while(recIterator.hasNext()) {
            Integer integer = (Integer)recIterator.next();
            int rec = integer.intValue();
            reportTable.appendRec();
            Iterator nameIterator = fields.iterator();

            while(nameIterator.hasNext()) {
                String fieldName = (String)nameIterator.next();
                reportTable.setValue(fieldName, myTable.getValue(rec, fieldName));
            }
        }

        // The source table is emptied after copying, so callers must not read myTable afterwards.
        myTable.clear();
        reportTable.resetToFirst();
        return reportTable;
    }

    /**
     * Adds a displayCode column and fills it for each row from up to six text fields, in fixed
     * order: bDesc, dDesc, refCode, packingDesc, refdest and remarks.
     */
    protected void gen_displaycode(CawReportSqlTable query, QuJrDto jrDto) {
        query.addField(new SqlTableField("displayCode", String.class));
        // With richText format, br2nl is told the text is styled. The converted parts are bDesc,
        // refCode and packingDesc, while dDesc, refdest and remarks are used as read.
        boolean styledText = "richText".equals(jrDto.getPrtTextFormat());
        String mydisplay = "";
        String mytemp = "";

        for(int i = 1; i <= query.size(); ++i) {
            mydisplay = "";
            if (jrDto.isPrtBDesc()) {
                mytemp = query.getString(i, "bDesc");
                if (!mytemp.isEmpty()) {
                    // The first two parts are joined with a newline only when text already exists.
                    // For example, bDesc "A" and dDesc "B" give "A\nB", and an empty bDesc with
                    // dDesc "B" gives just "B".
                    mydisplay = mydisplay + (mydisplay.isEmpty() ? "" : "\n") + br2nl(mytemp, styledText);
                }
            }

            if (jrDto.isPrtDDesc()&&!jrDto.isPrtTextHtml()) {
                mytemp = query.getString(i, "dDesc");
                if (!mytemp.isEmpty()) {
                    mydisplay = mydisplay + (mydisplay.isEmpty() ? "" : "\n") + mytemp;
                }
            }

            mytemp = query.getString(i, "refCode");
            if (!mytemp.isEmpty()) {
                // The later parts go through gen_displayMessData, which receives the text built so
                // far along with a message key and the value.
                mydisplay = mydisplay + gen_displayMessData(mydisplay, "ce01_trdg.refCodePrint", br2nl(mytemp, styledText));
            }

            if (jrDto.isPrtPacking()) {
                mytemp = query.getString(i, "packingDesc");
                if (!mytemp.isEmpty()) {
                    mydisplay = mydisplay + gen_displayMessData(mydisplay, "ce01_core.packingDesc", br2nl(mytemp, styledText));
                }
            }

            mytemp = query.getString(i, "refdest");
            // refdest, and remarks below, are skipped when descriptions print as HTML text, the
            // same condition that drops dDesc above.
            if (!mytemp.isEmpty()&&!jrDto.isPrtTextHtml()) {
                mydisplay = mydisplay + gen_displayMessData(mydisplay, "ce01_trdg.refdest", mytemp);
            }

            query.setString(i, "displayCode", mydisplay);
            mytemp = query.getString(i, "remarks");
            if (!mytemp.isEmpty()&&!jrDto.isPrtTextHtml()) {
                mydisplay = mydisplay + gen_displayMessData(mydisplay, "ce01_core.remark", mytemp);
            }

            query.setString(i, "displayCode", mydisplay);
        }

    }

    @Deprecated
    protected void gen_dimension(CawReportSqlTable query, QuJrDto jrDto) {
        query.addField(new SqlTableField("dimension", String.class));
        // Numbers are formatted through the MacJrVar object stored under "macvar" in the parameter
        // map, passing 3 as the second argument.
        MacJrVar jrvar = (MacJrVar)this.getParaMap().get("macvar");
        String mydisplay = "";

        for(int i = 1; i <= query.size(); ++i) {
            mydisplay = "";
            if (jrDto.isPrtDimension()) {
                mydisplay = jrvar.jmisNumericToString(query.getDouble(i, "length"), 3) +
                        "  x  " + jrvar.jmisNumericToString(query.getDouble(i, "width"), 3) +
                        "  x  " + jrvar.jmisNumericToString(query.getDouble(i, "height"), 3) + "   ";
            }
            if(jrDto.isPrtVolume()){
                // Only a measUnit exactly equal to "cbm" selects the cbm caption; any other value
                // selects cuft.
                String unit = query.getString(i, "measUnit").equals("cbm") ? "ce01_trdg.cbm" : "ce01_trdg.cuft";
                mydisplay = mydisplay + (mydisplay.isEmpty() ? "" : "=  ") + jrvar.jmisNumericToString(query.getDouble(i, "volume"), 3) + "  " + CawGlobal.getMess(jrDto.getLangCode(), unit) + "  ";
            }
            query.setString(i, "dimension", mydisplay);
        }

    }

    @Override
    public void handleI18nField(CawReportDataSet reData) {
        super.handleI18nField(reData);

        final CawReportSqlTable main = reData.getSqlResult("mainqu");
        if (main != null) {
            if(main.isFieldExist("man")) {
                if(main.isFieldExist("manI18nField")){
                    handleI18nField(getReportDto().getLangCode(), main,"man", "manI18nField", "cust", "man");
                }
            }
        }
    }

}
