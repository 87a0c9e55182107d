/*
 * Builds the sales order print data set. genIdsData turns the selected order ids into a call to
 * the prtso stored procedure and passes the query to fillAndAdjustData. initReportStru registers
 * the table aliases and threads a running index through the field i. adjustData then adds derived
 * display columns, table relations, nested subreports and column captions, and limits the print
 * flags to what the business entity requires. handleFieldRight ties each printed field to the id
 * field whose access right governs it. handleI18nField localizes payment method and contact names.
 */
package com.zaldator.erp.trdg.ireport.provider.so;

import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.data.ireport.CawReportSqlTable;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.data.ireport.MacJRDataSourceUtil;
import com.zaldator.erp.core.share.util.MacJrVar;
import com.zaldator.erp.core.share.util.MacReportUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.ireport.TradeModuleProvider;
import com.zaldator.erp.trdg.share.data.ireport.TradeJRDataSoruceUtil;
import com.zaldator.erp.trdg.share.data.ireport.so.SoJrDto;
import com.zaldator.erp.trdg.share.util.TradeUtil;

import java.util.Iterator;

public class SalesOrderProvider extends TradeModuleProvider {

    /**
     * Carries the value returned by each setAlias call into the next one, starting at -1;
     * initReportStru never resets it, so a second call on the same instance continues from the
     * last value.
     */
    public int i = -1;

    public void initReportStru(CawReportDataSet reData) {
        reData.setQuery(0);

        // Each call gets the index returned by the previous call, so the order of these lines sets
        // the order of the aliases; the second name can differ from the first and be shared, as
        // siguser and apvuser both give user.
        i = MacReportUtil.setAlias(reData, i, "mainso", "mainso");
        i = MacReportUtil.setAlias(reData, i, "sot", "sot");
        i = MacReportUtil.setAlias(reData, i, "sodisc", "sodisc");
        i = MacReportUtil.setAlias(reData, i, "sopaym", "sopaym");
        i = MacReportUtil.setAlias(reData, i, "remso", "remso");
        i = MacReportUtil.setAlias(reData, i, "cli", "cus");
        i = MacReportUtil.setAlias(reData, i, "cur", "cur");
        i = MacReportUtil.setAlias(reData, i, "staff", "staff");
        i = MacReportUtil.setAlias(reData, i, "ratio", "price");
        i = MacReportUtil.setAlias(reData, i, "photo", "prophoto");
        i = MacReportUtil.setAlias(reData, i, "siguser", "user");
        i = MacReportUtil.setAlias(reData, i, "apvuser", "user");
        i = MacReportUtil.setAlias(reData, i, "sobompt", "sobompt");//process
        i = MacReportUtil.setAlias(reData, i, "sobomt", "sobomt");//item
        i = MacReportUtil.setAlias(reData, i, "cusacc", "cusacc");
        i = MacReportUtil.setAlias(reData, i, "dept", "dept");
        i = MacReportUtil.setAlias(reData, i, "virdept", "virdept");

        i = MacReportUtil.setAlias(reData, i, "pro", "pro");
        i = MacReportUtil.setAlias(reData, i, "proco", "proco");
        i = MacReportUtil.setAlias(reData, i, "chacc", "chacc");
    }

    @Override
    public void adjustData(CawReportDataSet reData) {
        super.adjustData(reData);

        SoJrDto jrDto = (SoJrDto) getReportDto();

        handleCurI18nField(reData.getSqlResult("cur"), jrDto.getSayTotallang());

        handleHtmlField(reData, jrDto);

        //重設FPS二維碼
        resetFPSFlag(reData.getSqlResult("mainso"));

        // The same flag-driven displayCode text is built for the order lines and for the
        // bill-of-material items.
        gen_displaycode(reData.getSqlResult("sot"), jrDto);
        gen_displaycode(reData.getSqlResult("sobomt"), jrDto);

        gen_dimension(reData.getSqlResult("mainso"), reData.getSqlResult("sot"), jrDto.isPrtDimension(), jrDto.isPrtVolume());
        gen_ctnLabelField(reData.getSqlResult("sot"));
        gen_paymCount(reData.getSqlResult("mainso"), reData.getSqlResult("sopaym"));
        gen_discCount(reData.getSqlResult("mainso"), reData.getSqlResult("sodisc"));

        //预处理商品图片兩個來源表
        MacJRDataSourceUtil.assignPhotoTable(reData, "sot", "photo", jrDto.getPrtPhoto(), jrDto.getPhoto(), "proId");

        TradeJRDataSoruceUtil.calc_tran_ttl_qty(reData.getSqlResult("sot"), reData.getSqlResult("mainso"),
                reData.getSqlResult("ratio"), jrDto.isPrtTTLQty(), jrDto.getPrtUnitType(), "soId");

        TradeJRDataSoruceUtil.gen_displayqty(jrDto.getBeId(), jrDto.getModuleName(),
                reData.getSqlResult("sot"), jrDto.getLangCode());

        //设置表间关联
        reData.setRelationTo("mainso", "soId", "remso");
        // Most relations link a mainso key column to a key column of the named table (cusId to id
        // in cli); the three-argument forms give only one column name.
        reData.setRelationTo("mainso", "cusId", "id", "cli");
        reData.setRelationTo("mainso", "curId", "id", "cur");
        reData.setRelationTo("mainso", "staffId", "id", "staff");
        reData.setRelationTo("mainso", "soId", "siguser");
        reData.setRelationTo("mainso", "soId", "apvuser");
        reData.setRelationTo("mainso", "cusId", "hId", "cusacc");
        reData.setRelationTo("mainso", "cnDeptId", "id", "dept");
        reData.setRelationTo("mainso", "virDeptId", "id", "virdept");

        reData.setRelationTo("sot", "proId", "id", "pro");
        reData.setRelationTo("sot", "proId", "hId", "proco");

        reData.setRelationTo("sodisc", "accId", "id", "chacc");


        //设置子报表
        reData.assignSubReport("mainso", "sot", new String[]{"pro", "proco"}, "soId");
        reData.assignSubReport("mainso", "sodisc", new String[]{"chacc"}, "soId");
        reData.assignSubReport("mainso", "sopaym", null, "soId");

        reData.assignSubReport("sot", "sobompt", null, new String[]{"soId", "footerKey"});
        reData.assignSubReport("sobompt", "sobomt", null, new String[]{"soId", "footerKey", "ndFooterKey"});

        // The two arrays are parallel: each column takes the caption key at the same position, so
        // mainso.tel gets ce01_core.manTel.
        reData.setColumnDesc("mainso", new String[]{"soId", "code", "man", "email",
                        "telCountry", "telArea", "tel", "faxCountry", "faxArea", "fax", "doctypeCode", "doctypeDesc", "virDeptCode", "virDeptDesc"},
                new String[]{"ce01_trdg.sorno", "ce01_trdg.sorno", "ce01_core.contactPerson", "ce01_core.manEmail",
                        "ce01_core.manTelCountry", "ce01_core.manTelArea", "ce01_core.manTel", "ce01_core.manFaxCountry",
                        "ce01_core.manFaxArea", "ce01_core.manFax", "ce01_core.doctypeCode", "ce01_core.doctypeDesc", "ce01_core.virDeptCode", "ce01_core.virDeptDesc"});

        reData.setColumnDesc("sot", new String[]{"soId", "proCode", "unitCode", "packingUnitCode", "innerUnitCode",
                        "sourceCliCode", "sourceCliDesc"},
                new String[]{"ce01_trdg.sorno", "ce01_core.proCode",  "ce01_core.unitCode", "ce01_core.packingUnit", "ce01_core.inner_unit",
                        "ce01_core.sourceCusCode", "ce01_core.sourceCusDesc"});

        reData.setColumnDesc("sodisc", "soId", "ce01_trdg.sorno");
        reData.setColumnDesc("sopaym", "soId", "ce01_trdg.sorno");
        reData.setColumnDesc("remso", new String[]{"soId", "shiptel", "shipfax"},
                new String[]{"ce01_trdg.sorno", "ce01_trdg.shiptel", "ce01_trdg.shipfax"});
        reData.setColumnDesc("staff", new String[]{"id", "code", "desc"},
                new String[]{"ce01_core.staff", "ce01_core.staffCode", "ce01_core.staffDesc"});
        reData.setColumnDesc("cli", new String[]{"id", "code"}, new String[]{"ce01_core.cus", "ce01_core.cus"});
        reData.setColumnDesc("sobompt", new String[]{"soId", "processCode"}, new String[]{"ce01_trdg.sorno", "ce01_core.processCode"});
        reData.setColumnDesc("sobomt", new String[]{"soId", "proCode", "unitCode", "processCode", "matcatCode", "venCode"},
                new String[]{"ce01_trdg.sorno", "ce01_core.proCode", "ce01_core.unitCode", "ce01_core.processCode", "ce01_core.matcatCode", "ce01_core.venCode"});

        // Rows are numbered from 1, so beId comes from the first order row and is applied to the
        // whole print.
        long beId = reData.getSqlResult("mainso").getLong(1, "beId");

        boolean requiredPacking = TradeUtil.isRequiredPacking(beId);
        boolean requiredDimension = TradeUtil.isRequiredDimension(beId);
        boolean requiredWeight = TradeUtil.isRequiredWeight(beId);

        // Each print flag stays on only if the entity also requires that data; volume depends on
        // the dimension setting, not on a separate one. This runs after the displayCode and
        // dimension text above were built, so those texts use the flags as they arrived.
        jrDto.setPrtPacking(requiredPacking && jrDto.isPrtPacking());
        jrDto.setPrtDimension(requiredDimension && jrDto.isPrtDimension());
        jrDto.setPrtVolume(requiredDimension && jrDto.isPrtVolume());
        jrDto.setPrtWeight(requiredWeight && jrDto.isPrtWeight());
    }

    @Override
    public void handleFieldRight(CawReportDataSet reData) {
        super.handleFieldRight(reData);
        SoJrDto jrDto = (SoJrDto) getReportDto();

        // Parallel arrays: each printed field is governed by the id field at the same index, so
        // mainso.tel, mainso.telArea and mainso.fax all follow the right on mainso.cusId.
        setFieldRight(reData, new String[]{"mainso.man", "mainso.telCountry", "mainso.telArea",
                        "mainso.tel", "mainso.fax", "mainso.doctypeCode", "mainso.doctypeDesc", "mainso.virDeptCode", "mainso.virDeptDesc", "mainso.ttlTranQty", "mainso.ttlTranUnit"},

                new String[]{"mainso.manId", "mainso.cusId", "mainso.cusId", "mainso.cusId",
                        "mainso.cusId", "mainso.doctypeId", "mainso.doctypeId",
                        "mainso.virDeptId", "mainso.virDeptId", "sot.qty", "sot.unitId"});
        setFieldRight(reData, new String[]{"sot.proCode", "sot.unitCode", "sot.packingUnitCode",
                        "sot.innerUnitCode", "sot.sourceCliCode", "sot.sourceCliDesc"},
                new String[]{"sot.proId", "sot.unitId", "sot.packingUnitId", "sot.innerUnitId", "sot.sourceCliId", "sot.sourceCliId"});
        setFieldRight(reData, new String[]{"remso.shiptel", "remso.shipfax"},
                new String[]{"remso.shipCodeId", "remso.shipCodeId"});
        setFieldRight(reData, "staff", "mainso.staffId");
        setFieldRight(reData, "cli", "mainso.cusId");
        setFieldRight(reData, "cur", "mainso.curId");
        setFieldRight(reData, "cusacc", "mainso.cusId");
        setFieldRight(reData, "dept", "mainso.cnDeptId");
        setFieldRight(reData, "virdept", "mainso.virDeptId");
        setFieldRight(reData, "pro", "sot.proId");
        setFieldRight(reData, "proco", "sot.proId");
        setFieldRight(reData, "chacc", "sodisc.accId");

        // The booleans mirror the conditions in gen_displaycode, so each part of the combined text
        // is checked against its own right only when it was printed; refCode is always included.
        setFieldRight(reData, "sot.displayCode", new String[]{"sot.bDesc", "sot.dDesc", "sot.shipMark", "sot.packingDesc", "sot.refCode"},
                new boolean[]{jrDto.isPrtBDesc(), jrDto.isPrtDDesc() && (!jrDto.isPrtTextHtml()),
                        jrDto.isPrtSmark() && (!jrDto.isPrtTextHtml()), jrDto.isPrtPacking(), true});

        setFieldRight(reData, "sot.dimension", new String[]{"sot.length", "sot.width", "sot.height", "sot.volume"},
                new boolean[]{jrDto.isPrtDimension(), jrDto.isPrtDimension(), jrDto.isPrtDimension(), jrDto.isPrtVolume()});

        setFieldRight(reData, new String[]{"sobompt.processCode"}, new String[]{"sobompt.processId"});
        setFieldRight(reData, new String[]{"sobomt.proCode", "sobomt.unitCode", "sobomt.processCode", "sobomt.matcatCode", "sobomt.venCode"},
                new String[]{"sobomt.proId", "sobomt.unitId", "sobomt.processId", "sobomt.matcatId", "sobomt.venId"});
    }

    @Override
    public CawReportDataSet genIdsData() {
        super.genIdsData();
        SoJrDto jrDto = (SoJrDto) getReportDto();

        // quotes are doubled so the id list cannot end the string literal
        String mainIds = jrDto.getMainIdString();
        if (mainIds != null) {
            mainIds = mainIds.replace("'", "''");
        }
        String sql = "{CALL prtso('" + mainIds + "')}";

        MacQuery query = new MacQuery();
        query.setQuery(sql);

        return fillAndAdjustData(query);
    }

    protected void resetFPSFlag(CawReportSqlTable query) {
        // A row keeps the value the new field starts with only when the ce01_fps flag is on and
        // both fpsOffSetId and deposit are non-zero; every other row is set to false.
        query.addField(new SqlTableField("prtFpsQrCode", Boolean.class));
        for (Iterator iterator = query.iterator(); iterator.hasNext(); ) {
            // The iterator yields row numbers, which are then used as row indexes.
            int rec = (Integer) iterator.next();
            if ((MacUtil.getFlag("ce01_fps")) && (query.getLong(rec, "fpsOffSetId") != 0)
                    && (query.getDouble(rec, "deposit") != 0)) {
                continue;
            }
            query.setBoolean(rec, "prtFpsQrCode", false);
        }
    }

    protected void gen_displaycode(CawReportSqlTable query, SoJrDto jrDto) {
        query.addField(new SqlTableField("displayCode", String.class));
        String mytemp, mydisplay;
        // Only the richText format makes br2nl treat the text as styled; dDesc and shipMark are
        // appended without br2nl.
        boolean styledText = "richText".equals(jrDto.getPrtTextFormat());

        mydisplay = "";
        mytemp = "";
        // Parts are joined with newlines or with gen_displayMessData, for example bDesc A and
        // dDesc B with both flags on and HTML off give A newline B.
        for (int i = 1; i <= query.size(); i++) {
            mydisplay = "";
            if (jrDto.isPrtBDesc()) {
                mytemp = query.getString(i, "bDesc");
                if (!mytemp.isEmpty()) {
                    mydisplay += (mydisplay.isEmpty() ? "" : "\n") + br2nl(mytemp, styledText);
                }
            }

            if (jrDto.isPrtDDesc() && (!jrDto.isPrtTextHtml())) {
                mytemp = query.getString(i, "dDesc");
                if (!mytemp.isEmpty()) {
                    mydisplay += (mydisplay.isEmpty() ? "" : "\n") + mytemp;
                }

            }

            if (jrDto.isPrtSmark() && (!jrDto.isPrtTextHtml())) {
                mytemp = query.getString(i, "shipMark");
                if (!mytemp.isEmpty()) {
                    mydisplay += gen_displayMessData(mydisplay, "ce01_core.shipMark", mytemp);
                }
            }

            if (jrDto.isPrtPacking()) {
                mytemp = query.getString(i, "packingDesc");
                if (!mytemp.isEmpty()) {
                    mydisplay += gen_displayMessData(mydisplay, "ce01_core.packingDesc", br2nl(mytemp, styledText));
                }
            }

            // refCode is added whatever the print flags are.
            mytemp = query.getString(i, "refCode");
            if (!mytemp.isEmpty()) {
                mydisplay += gen_displayMessData(mydisplay, "ce01_trdg.refCodePrint", br2nl(mytemp, styledText));
            }

            // displayCode is rewritten after each later step, so the stored value is the last one,
            // which includes refdest and remarks when HTML text is off.
            query.setString(i, "displayCode", mydisplay);

            mytemp = query.getString(i, "refdest");
            if (!mytemp.isEmpty() && (!jrDto.isPrtTextHtml()))
                mydisplay += gen_displayMessData(mydisplay, "ce01_trdg.refdest", mytemp);
            query.setString(i, "displayCode", mydisplay);

            mytemp = query.getString(i, "remarks");
            if (!mytemp.isEmpty() && (!jrDto.isPrtTextHtml()))
                mydisplay += gen_displayMessData(mydisplay, "ce01_core.remark", mytemp);
            query.setString(i, "displayCode", mydisplay);
        }
    }

    /**
     * Builds one text column per row that puts length, width and height together with x
     * separators, and adds the volume with its unit.
     */
    @Deprecated
    protected void gen_dimension(CawReportSqlTable query, SoJrDto jrDto) {
        query.addField(new SqlTableField("dimension", String.class));
        String mydisplay;
        // The number formatter comes from the parameter map under macvar.
        MacJrVar jrvar = (MacJrVar) getParaMap().get("macvar");

        mydisplay = "";

        for (int i = 1; i <= query.size(); i++) {
            mydisplay = "";
            if (jrDto.isPrtDimension())
                mydisplay = jrvar.jmisNumericToString(query.getDouble(i, "length"), 3) + "  x  "
                        + jrvar.jmisNumericToString(query.getDouble(i, "width"), 3) + "  x  "
                        + jrvar.jmisNumericToString(query.getDouble(i, "height"), 3) + "   ";
            if (jrDto.isPrtVolume()) {
                // Any measUnit other than cbm uses the cubic-feet caption.
                String unit = query.getString(i, "measUnit").equals("cbm") ? "ce01_trdg.cbm" : "ce01_trdg.cuft";
                // When dimensions are printed, the volume is joined to them with an equals sign;
                // when only volume is printed, it starts the text with no separator.
                mydisplay += (mydisplay.isEmpty() ? "" : "=  ")
                        + jrvar.jmisNumericToString(query.getDouble(i, "volume"), 3) + "  "
                        + CawGlobal.getMess(jrDto.getLangCode(), unit) + "  ";
            }
            query.setString(i, "dimension", mydisplay);

        }

    }

    @Override
    public void handleI18nField(CawReportDataSet reData) {
        super.handleI18nField(reData);

        CawReportSqlTable sopaym = reData.getSqlResult("sopaym");
        // Each table is localized only when it and both its text and i18n columns exist, so prints
        // without those columns pass unchanged.
        if (sopaym != null && sopaym.isFieldExist("slmDesc") && sopaym.isFieldExist("i18nField")) {
            handleI18nField(getReportDto().getLangCode(), sopaym, "slmDesc", "i18nField", "settlemth", "desc");
        }

        CawReportSqlTable main = reData.getSqlResult("mainso");
        if (main != null && main.isFieldExist("man") && main.isFieldExist("manI18nField")) {
            handleI18nField(getReportDto().getLangCode(), main, "man", "manI18nField", "cust", "man");
        }

    }

    protected void gen_paymCount(CawReportSqlTable query, CawReportSqlTable paym) {
        // Indexes the payment rows by their hId value, the key that points back to the order id.
        TableStaticIndexAdapter paymIndex = new TableStaticIndexAdapter(paym) {
            public String getIndexKey() {
                return src.getValueStr(srcRow, "hId");
            }
        };

        paymIndex.action();

        query.addField(new SqlTableField("paymCount", Integer.class));
        for (int i = 1; i <= query.size(); i++) {
            // A seek result above zero is taken as a match, so paymCount is 1 when at least one
            // payment row has this order's id and 0 otherwise; two payment rows still give 1, not
            // 2.
            int mainRow = paymIndex.seek(query.getValueStr(i, "id"));
            if (mainRow > 0) {
                query.setInteger(i, "paymCount", 1);
            } else {
                query.setInteger(i, "paymCount", 0);
            }
        }

    }
}
