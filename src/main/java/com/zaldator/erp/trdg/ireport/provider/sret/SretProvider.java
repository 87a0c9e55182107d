/*
 * Builds the data set for a printed sales return. genIdsData runs the prtsret2 stored procedure
 * for the selected ids and passes the query to the inherited fillAndAdjustData. initReportStru
 * gives each result table an alias. adjustData then adds computed columns (display code, lot
 * lists, discount sums, transaction totals), links the tables by key fields, nests the line,
 * discount and lot tables as sub-reports, and maps id columns to label keys. handleFieldRight ties
 * each printed field to the source field that governs it, and handleI18nField localizes the
 * contact and lot location text. Each override calls its super method first.
 */
package com.zaldator.erp.trdg.ireport.provider.sret;

import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.data.ireport.CawReportSqlTable;
import com.zaldator.erp.core.share.util.MacReportUtil;
import com.zaldator.erp.trdg.ireport.TradeModuleProvider;
import com.zaldator.erp.trdg.share.data.ireport.TradeJRDataSoruceUtil;
import com.zaldator.erp.trdg.share.data.ireport.sret.SretJrDto;

public class SretProvider extends TradeModuleProvider {

    public void initReportStru(CawReportDataSet reData) {
        reData.setQuery(0);
        // main, sub , bodies
        int i = -1;
        // The index is threaded through the calls: it starts at -1, each setAlias call receives
        // the previous value, and its return value feeds the next call.
        i = MacReportUtil.setAlias(reData, i, "mainsret", "mainsret");
        i = MacReportUtil.setAlias(reData, i, "srett", "srett");
        i = MacReportUtil.setAlias(reData, i, "sretdisc", "sretdisc");
        // footer
        i = MacReportUtil.setAlias(reData, i, "remsret", "remsret");
        // common
        i = MacReportUtil.setAlias(reData, i, "cus", "cus");
        i = MacReportUtil.setAlias(reData, i, "cur", "cur");
        i = MacReportUtil.setAlias(reData, i, "staff", "staff");
        // The second argument need not equal the alias. Here ratio uses price, siguser and apvuser
        // both use user, loc and mloc both use loc, and lotcost and sublotno both use lotcost.
        i = MacReportUtil.setAlias(reData, i, "ratio", "price");
        i = MacReportUtil.setAlias(reData, i, "srettlot", "srettlot");
        i = MacReportUtil.setAlias(reData, i, "siguser", "user"); // signature
        i = MacReportUtil.setAlias(reData, i, "apvuser", "user");
        i = MacReportUtil.setAlias(reData, i, "cusacc", "cusacc");
        i = MacReportUtil.setAlias(reData, i, "dept", "dept");
        i = MacReportUtil.setAlias(reData, i, "virdept", "virdept");
        i = MacReportUtil.setAlias(reData, i, "pro", "pro");
        i = MacReportUtil.setAlias(reData, i, "proco", "proco");
        i = MacReportUtil.setAlias(reData, i, "chacc", "chacc");
        i = MacReportUtil.setAlias(reData, i, "loc", "loc");
        i = MacReportUtil.setAlias(reData, i, "lotcost", "lotcost");
        // mloc is the header-level location, later linked to mainsret.locId, while loc is linked
        // to each line's srett.locId.
        i = MacReportUtil.setAlias(reData, i, "mloc", "loc");
        i = MacReportUtil.setAlias(reData, i, "sublotno", "lotcost");
    }

    @Override
    public void adjustData(CawReportDataSet reData) { // mapping
        // The super call runs before the sales-return steps below.
        super.adjustData(reData);
        // The report DTO is cast to SretJrDto, so any other DTO type fails here with a
        // ClassCastException.
        SretJrDto jrDto = (SretJrDto) getReportDto();
        handleHtmlField(reData, jrDto);
        // print amount
        handleCurI18nField(reData.getSqlResult("cur"), jrDto.getSayTotallang());
        // print display code
        gen_displaycode(reData.getSqlResult("srett"), jrDto);
        // print lot no. list
        gen_lotno_list(reData.getSqlResult("srett"),  reData.getSqlResult("srettlot"), "sretId", "sret");
        // print sum value of discount
        gen_discCount(reData.getSqlResult("mainsret"), reData.getSqlResult("sretdisc"));
        // transaction quantity and transaction unit
        TradeJRDataSoruceUtil.calc_tran_ttl_qty(reData.getSqlResult("srett"), reData.getSqlResult("mainsret"),
                reData.getSqlResult("ratio"), jrDto.isPrtTTLQty(), jrDto.getPrtUnitType(), "sretId");
        // srett.displayQty & srett.displayUnit
        TradeJRDataSoruceUtil.gen_displayqty(jrDto.getBeId(), jrDto.getModuleName(), reData.getSqlResult("srett"), jrDto.getLangCode());

        // mapping
        // 1. set relation query field
        // 2. set assign, to assign value
        // 3. descField, if need
        reData.setRelationTo("mainsret", "sretId", "remsret");
        // In this four-argument form, a field of the source table is matched to a named field of
        // the target table, here mainsret.cusId to cus.id.
        reData.setRelationTo("mainsret", "cusId", "id", "cus");
        reData.setRelationTo("mainsret", "curId", "id", "cur");
        reData.setRelationTo("mainsret", "staffId", "id", "staff");
        // Both signature tables are keyed by sretId with the three-argument form, which names no
        // separate target field.
        reData.setRelationTo("mainsret", "sretId", "siguser");
        reData.setRelationTo("mainsret", "sretId", "apvuser");
        // ratio rows are matched on two fields at once, so a line finds its ratio only when both
        // proId and unitId agree.
        reData.setRelationTo("srett", new String[]{"proId", "unitId"}, new String[]{"proId", "unitId"}, "ratio");
        // Customer accounts are matched on hId rather than id, as proco is below.
        reData.setRelationTo("mainsret", "cusId", "hId", "cusacc");
        reData.setRelationTo("mainsret", "cnDeptId", "id", "dept");
        reData.setRelationTo("mainsret", "virDeptId", "id", "virdept");
        reData.setRelationTo("srett", "proId", "id", "pro");
        reData.setRelationTo("srett", "proId", "hId", "proco");
        reData.setRelationTo("sretdisc", "accId", "id", "chacc");
        reData.setRelationTo("srett", "locId", "id", "loc");
        reData.setRelationTo("srett", "lotNoId", "id", "lotcost");
        reData.setRelationTo("mainsret", "locId", "id", "mloc");
        // Lot rows get their own lot-cost alias, so line-level lotcost and lot-level sublotno stay
        // separate.
        reData.setRelationTo("srettlot", "lotNoId", "id", "sublotno");

        // The arrays list the tables that were related to each child table above, so they travel
        // with the child when it is nested. srett joins mainsret on sretId.
        reData.assignSubReport("mainsret", "srett", new String[]{"pro", "proco", "loc", "lotcost"}, "sretId");
        reData.assignSubReport("mainsret", "sretdisc", new String[]{"chacc"}, "sretId");
        // Lot rows nest under lines on a composite key: both sretId and footerKey must agree.
        reData.assignSubReport("srett", "srettlot", new String[]{"sublotno"}, new String[]{"sretId", "footerKey"});

        // convert the fields id to code / desc
        reData.setColumnDesc("mainsret", new String[]{"sretId", "code", "locCode", "locDesc", "man", "email", "telCountry", "telArea", "tel", "faxCountry", "faxArea", "fax", "doctypeCode", "doctypeDesc", "virDeptCode", "virDeptDesc"},
                new String[]{"ce01_trdg.sreno", "ce01_trdg.sreno", "ce01_core.locNo", "ce01_core.locDesc", "ce01_core.contactPerson", "ce01_core.manEmail", "ce01_core.manTelCountry", "ce01_core.manTelArea", "ce01_core.manTel", "ce01_core.manFaxCountry", "ce01_core.manFaxArea", "ce01_core.manFax", "ce01_core.doctypeCode", "ce01_core.doctypeDesc", "ce01_core.virDeptCode", "ce01_core.virDeptDesc"});
        // Fields pair with label keys by position. sorCode, dnCode and cuspono take trading-module
        // keys, and the rest take core keys.
        reData.setColumnDesc("srett", new String[]{"sretId", "proCode", "unitCode", "locCode", "locDesc", "sorCode", "dnCode", "sourceCliCode", "sourceCliDesc", "cuspono"},
                new String[]{"ce01_trdg.sreno", "ce01_core.proCode", "ce01_core.unitCode", "ce01_core.locNo", "ce01_core.locDesc", "ce01_trdg.sorno", "ce01_trdg.dnno", "ce01_core.sourceCusCode", "ce01_core.sourceCusDesc", "ce01_trdg.cuspono"});
        reData.setColumnDesc("sretdisc", "sretId", "ce01_trdg.sreno");
        reData.setColumnDesc("remsret", "sretId", "ce01_trdg.sreno");
        // For staff and cus, several fields can share one label key, as cus id and code both do
        // here.
        reData.setColumnDesc("staff", new String[]{"id", "code", "desc"}, new String[]{"ce01_core.staff", "ce01_core.staffCode", "ce01_core.staffDesc"});
        reData.setColumnDesc("cus", new String[]{"id", "code"}, new String[]{"ce01_core.cus", "ce01_core.cus"});
    }

    @Override
    public void handleFieldRight(CawReportDataSet reData) {
        super.handleFieldRight(reData);
        SretJrDto jrDto = (SretJrDto) getReportDto();
        // Display fields pair with governing source fields by position, 13 each. The header totals
        // ttlTranQty and ttlTranUnit are governed by the line fields srett.qty and srett.unitId.
        setFieldRight(reData, new String[]{"mainsret.locCode", "mainsret.locDesc", "mainsret.man", "mainsret.telCountry",
                "mainsret.telArea", "mainsret.tel", "mainsret.fax", "mainsret.doctypeCode", "mainsret.doctypeDesc",
                "mainsret.virDeptCode", "mainsret.virDeptDesc", "mainsret.ttlTranQty", "mainsret.ttlTranUnit"},
                new String[]{"mainsret.locId", "mainsret.locId", "mainsret.manId", "mainsret.cusId", "mainsret.cusId",
                "mainsret.cusId", "mainsret.cusId", "mainsret.doctypeId",
                "mainsret.doctypeId", "mainsret.virDeptId", "mainsret.virDeptId", "srett.qty", "srett.unitId"}
        );
        // sorCode, dnCode and cuspono are all governed by the single srett.sourceId.
        setFieldRight(reData, new String[]{"srett.proCode", "srett.unitCode", "srett.sourceCliCode", "srett.sourceCliDesc"
                        , "srett.locCode", "srett.locDesc", "srett.sorCode", "srett.dnCode", "srett.cuspono"},
                new String[]{"srett.proId", "srett.unitId", "srett.sourceCliId", "srett.sourceCliId"
                        , "srett.locId", "srett.locId", "srett.sourceId", "srett.sourceId", "srett.sourceId"});
        setFieldRight(reData, new String[]{"srettlot.unitCode", "srettlot.lotLotno", "srettlot.lotQty", "srettlot.lotUnit"},
                new String[]{"srettlot.unitId", "srettlot.lotno", "srettlot.qty", "srettlot.unitId"});
        // From here on, whole common tables are governed by the header or line id that links them.
        setFieldRight(reData, "staff", "mainsret.staffId");
        setFieldRight(reData, "cus", "mainsret.cusId");
        setFieldRight(reData, "cur", "mainsret.curId");
        setFieldRight(reData, "cusacc", "mainsret.cusId");
        setFieldRight(reData, "dept", "mainsret.cnDeptId");
        setFieldRight(reData, "virdept", "mainsret.virDeptId");
        setFieldRight(reData, "pro", "srett.proId");
        setFieldRight(reData, "proco", "srett.proId");
        setFieldRight(reData, "chacc", "sretdisc.accId");
        setFieldRight(reData, "loc", "srett.locId");
        setFieldRight(reData, "lotcost", "srett.lotNoId");
        setFieldRight(reData, "mloc", "mainsret.locId");
        // srett.displayCode
        setFieldRight(reData, "srett.displayCode", new String[]{"srett.bDesc", "srett.dDesc", "srett.sorCode", "srett.dnCode", "srett.refCode", "srett.cuspono"},
                new boolean[]{jrDto.isPrtBDesc(), jrDto.isPrtDDesc() && !jrDto.isPrtTextHtml(), true, true, true, true});
    }

    @Override
    public CawReportDataSet genIdsData() {
        // The result of the super call is not used. The returned data comes from the query built
        // here.
        super.genIdsData();
        SretJrDto jrDto = (SretJrDto) getReportDto();
        // mainIdString is placed inside single quotes as the one argument of the procedure call.
        String sql = "{CALL prtsret2('"+ jrDto.getMainIdString() +"')}";
        MacQuery query = new MacQuery();
        query.setQuery(sql);
        return fillAndAdjustData(query);
    }

    /**
     * print display code
     * @param query - srett
     */
    protected void gen_displaycode(CawReportSqlTable query, SretJrDto jrDto) {

        // The column is added before the loop so every row's setString at the end has a target,
        // including when the table is empty.
        query.addField(new SqlTableField("displayCode", String.class));

        // styledText is true only for the exact value richText. It is passed to br2nl for every
        // part except dDesc.
        boolean styledText = "richText".equals(jrDto.getPrtTextFormat());

        String mydisplay = "";
        String mytemp = "";

        // Rows are indexed from 1 to size inclusive.
        for(int i = 1; i<=query.size(); i++){
            // Each row starts from an empty string.
            mydisplay = "";

            // bdesc
            if (jrDto.isPrtBDesc()) {
                mytemp = query.getString(i, "bDesc");
                // Empty values are skipped, so no blank line is added.
                if (!mytemp.isEmpty()) {
                    // A newline separates parts only after the first one. For example, bDesc "A"
                    // and dDesc "B" give "A\nB".
                    mydisplay = (mydisplay + (mydisplay.isEmpty()? "" : "\n") + br2nl(mytemp, styledText));
                }
            }
            // ddesc
            if (jrDto.isPrtDDesc() && !jrDto.isPrtTextHtml()) {    // if print html, use displayHtmlDescription
                // dDesc is appended as-is, without br2nl.
                mytemp = query.getString(i, "dDesc");
                if (!mytemp.isEmpty()) {
                    mydisplay = (mydisplay + (mydisplay.isEmpty()? "" : "\n") + mytemp);
                }
            }

            // sorcode
            mytemp = query.getString(i, "sorCode");
            if (!mytemp.isEmpty()) {
                // gen_displayMessData receives the text built so far along with the label key and
                // value, and its result is appended. The order is order number, delivery note,
                // customer PO and reference code.
                mydisplay = mydisplay + gen_displayMessData(mydisplay, "ce01_core.orderNo", br2nl(mytemp, styledText));
            }
            // dncode
            mytemp = query.getString(i, "dnCode");
            if (!mytemp.isEmpty()) {
                mydisplay = mydisplay + gen_displayMessData(mydisplay, "ce01_trdg.dnno", br2nl(mytemp, styledText));
            }
            // cuspono
            mytemp = query.getString(i, "cuspono");
            if (!mytemp.isEmpty()) {
                mydisplay = mydisplay + gen_displayMessData(mydisplay, "ce01_trdg.cuspono", br2nl(mytemp, styledText));
            }
            // refcode
            mytemp = query.getString(i, "refCode");
            if (!mytemp.isEmpty()) {
                // The reference code comes last here, although handleFieldRight lists it before
                // cuspono.
                mydisplay = mydisplay + gen_displayMessData(mydisplay, "ce01_trdg.refCodePrint", br2nl(mytemp, styledText));
            }

            //assign
            query.setString(i, "displayCode", mydisplay);

        }
    }

    @Override
    public void handleI18nField(CawReportDataSet reData) {
        // The inherited i18n handling runs first.
        super.handleI18nField(reData);
        // map i18n
        CawReportSqlTable main = reData.getSqlResult("mainsret");
        // Contact-person localization runs only when the header table exists and has both the man
        // and manI18nField columns.
        if (main != null && main.isFieldExist("man") && main.isFieldExist("manI18nField")) {
            handleI18nField(getReportDto().getLangCode(), main, "man", "manI18nField", "cust", "man");
        }
        // The lot table's loc field is localized without a matching existence check.
        handleI18nField(getReportDto().getLangCode(), reData.getSqlResult("srettlot"), new String[]{"loc"}, new String[]{"loc"});
    }

}
