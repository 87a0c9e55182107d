/*
 * Builds the data set for a printed delivery note. It declares the named SQL result tables, and
 * once they are filled it derives extra display fields, links the tables to each other and nests
 * child tables as sub-reports. It also attaches column captions, translated text and field
 * permission mappings. Control starts in genIdsData, which builds a stored-procedure call from the
 * report DTO's id string and passes the query to the inherited fillAndAdjustData. Several methods
 * cast the report DTO to DnJrDto, so the DTO must be of that type.
 */
package com.zaldator.erp.trdg.ireport.provider.dn;

import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.data.ireport.CawReportSqlTable;
import com.zaldator.erp.core.share.util.MacReportUtil;
import com.zaldator.erp.trdg.ireport.TradeModuleProvider;
import com.zaldator.erp.trdg.share.data.ireport.TradeJRDataSoruceUtil;
import com.zaldator.erp.trdg.share.data.ireport.dn.DnJrDto;

public class DeliveryNoteProvider  extends TradeModuleProvider {
    public DeliveryNoteProvider() {
    }

    /**
     * The col counter starts at -1, and each setAlias returns the value fed into the next call, so
     * the order of these calls matters. Several aliases pass a different second name, so two
     * aliases can share one: siguser and apvuser both pass "user", mloc and loc both pass "loc",
     * and sublotno and lotcost both pass "lotcost".
     */
    public void initReportStru(CawReportDataSet reData) {
        reData.setQuery(0);
        int col = -1;
        col = MacReportUtil.setAlias(reData, col, "maindn", "maindn");
        col = MacReportUtil.setAlias(reData, col, "dnt", "dnt");
        col = MacReportUtil.setAlias(reData, col, "remdn", "remdn");
        col = MacReportUtil.setAlias(reData, col, "cus", "cus");
        col = MacReportUtil.setAlias(reData, col, "cur", "cur");
        col = MacReportUtil.setAlias(reData, col, "staff", "staff");
        col = MacReportUtil.setAlias(reData, col, "ratio", "price");
        col = MacReportUtil.setAlias(reData, col, "dntlot", "dntlot");
        col = MacReportUtil.setAlias(reData, col, "siguser", "user");
        col = MacReportUtil.setAlias(reData, col, "apvuser", "user");
        col = MacReportUtil.setAlias(reData, col, "cusacc", "cusacc");
        col = MacReportUtil.setAlias(reData, col, "dept", "dept");
        col = MacReportUtil.setAlias(reData, col, "virdept", "virdept");
        col = MacReportUtil.setAlias(reData, col, "pro", "pro");
        col = MacReportUtil.setAlias(reData, col, "proco", "proco");
        col = MacReportUtil.setAlias(reData, col, "loc", "loc");
        col = MacReportUtil.setAlias(reData, col, "lotcost", "lotcost");
        col = MacReportUtil.setAlias(reData, col, "mloc", "loc");
        col = MacReportUtil.setAlias(reData, col, "dnbompt", "dnbompt");
        col = MacReportUtil.setAlias(reData, col, "dnbomt", "dnbomt");
        col = MacReportUtil.setAlias(reData, col, "dndisc", "dndisc");
        col = MacReportUtil.setAlias(reData, col, "chacc", "chacc");
        col = MacReportUtil.setAlias(reData, col, "sublotno", "lotcost");
    }

    @Override
    public void adjustData(CawReportDataSet reData) {
        // The parent's adjustment runs first. All later steps then work on the data it leaves.
        super.adjustData(reData);
        DnJrDto jrDto = (DnJrDto)this.getReportDto();
        this.handleHtmlField(reData, jrDto);
        // Derived fields are built before the relations and sub-reports are set up below.
        // gen_displaycode adds the displayCode column to every dnt row.
        this.gen_displaycode(reData.getSqlResult("dnt"), jrDto);
        this.gen_discCount(reData.getSqlResult("maindn"), reData.getSqlResult("dndisc"));
        // The DTO's total-quantity flag and unit type are passed through, and "dnId" is named as
        // the column that ties dnt rows to their maindn row.
        TradeJRDataSoruceUtil.calc_tran_ttl_qty(reData.getSqlResult("dnt"), reData.getSqlResult("maindn"), reData.getSqlResult("ratio"), jrDto.isPrtTTLQty(), jrDto.getPrtUnitType(), "dnId");
        this.gen_lotno_list(reData.getSqlResult("dnt"), reData.getSqlResult("dntlot"), "dnId", "dn");
        this.gen_dimension(reData.getSqlResult("maindn"), reData.getSqlResult("dnt"), jrDto.isPrtDimension(), jrDto.isPrtVolume());
        this.gen_ctnLabelField(reData.getSqlResult("dnt"));
        TradeJRDataSoruceUtil.gen_displayqty(jrDto.getBeId(), jrDto.getModuleName(), reData.getSqlResult("dnt"), jrDto.getLangCode());
        // The three-argument calls name one column on the parent table. The four-argument calls
        // name the parent column, then the column on the lookup table, for example maindn.cusId to
        // cus.id.
        reData.setRelationTo("maindn", "dnId", "remdn");
        reData.setRelationTo("maindn", "cusId", "id", "cus");
        reData.setRelationTo("maindn", "curId", "id", "cur");
        reData.setRelationTo("maindn", "staffId", "id", "staff");
        reData.setRelationTo("maindn", "dnId", "siguser");
        reData.setRelationTo("maindn", "dnId", "apvuser");
        reData.setRelationTo("maindn", "cusId", "hId", "cusacc");
        reData.setRelationTo("maindn", "cnDeptId", "id", "dept");
        reData.setRelationTo("maindn", "virDeptId", "id", "virdept");
        reData.setRelationTo("maindn", "locId", "id", "mloc");
        reData.setRelationTo("dnt", "proId", "id", "pro");
        reData.setRelationTo("dnt", "proId", "hId", "proco");
        reData.setRelationTo("dndisc", "accId", "id", "chacc");
        reData.setRelationTo("dnt", "locId", "id", "loc");
        reData.setRelationTo("dnt", "lotNoId", "id", "lotcost");
        reData.setRelationTo("dntlot", "lotNoId", "id", "sublotno");
        // These two tables are matched on a three-column key, so a dnbompt row pairs only with
        // dnbomt rows that agree on dnId, footerKey and ndFooterKey.
        reData.setRelationTo("dnbompt", new String[]{"dnId", "footerKey", "ndFooterKey"}, new String[]{"dnId", "footerKey", "ndFooterKey"}, "dnbomt");

        // dnt lines are nested under each maindn row by dnId and carry the pro, proco, loc and
        // lotcost tables, which the relations above tie to dnt.
        reData.assignSubReport("maindn", "dnt", new String[]{"pro", "proco", "loc", "lotcost"}, "dnId");
        reData.assignSubReport("maindn", "dndisc", new String[]{"chacc"}, "dnId");
        // BOM rows are nested under each dnt line on the pair dnId and footerKey, with the same
        // column names on both sides.
        reData.assignSubReport("dnt", "dnbomt", new String[]{"dnbompt"}, new String[]{"dnId", "footerKey"}, new String[]{"dnId", "footerKey"});
        reData.assignSubReport("dnt", "dntlot", new String[]{"sublotno"}, new String[]{"dnId", "footerKey"});
        // Field names and message keys are paired by position, so both arrays must keep the same
        // length and order.
        reData.setColumnDesc("maindn", new String[]{"dnId", "code", "locCode", "locDesc", "man", "email", "telCountry", "telArea", "tel", "faxCountry", "faxArea", "fax", "doctypeCode", "doctypeDesc", "virDeptCode", "virDeptDesc"}, new String[]{"ce01_trdg.dnno", "ce01_trdg.dnno", "ce01_core.locNo", "ce01_core.locDesc", "ce01_core.contactPerson", "ce01_core.manEmail", "ce01_core.manTelCountry", "ce01_core.manTelArea", "ce01_core.manTel", "ce01_core.manFaxCountry", "ce01_core.manFaxArea", "ce01_core.manFax", "ce01_core.doctypeCode", "ce01_core.doctypeDesc", "ce01_core.virDeptCode", "ce01_core.virDeptDesc"});
        reData.setColumnDesc("dnt", new String[]{"dnId", "proCode", "unitCode", "locCode", "locDesc", "sorCode", "cuspono", "packingUnitCode", "innerUnitCode", "sourceCliCode", "sourceCliDesc"}, new String[]{"ce01_trdg.dnno", "ce01_core.proCode", "ce01_core.unit", "ce01_core.locNo", "ce01_core.locDesc", "ce01_trdg.sorno", "ce01_trdg.cuspono", "ce01_core.packingUnit", "ce01_core.inner_unit", "ce01_core.sourceCusCode", "ce01_core.sourceCusDesc"});
        reData.setColumnDesc("remdn", new String[]{"dnId", "shiptel", "shipfax"}, new String[]{"ce01_trdg.dnno", "ce01_trdg.shiptel", "ce01_trdg.shipfax"});
        reData.setColumnDesc("staff", new String[]{"id", "code", "desc"}, new String[]{"ce01_core.staff", "ce01_core.staffCode", "ce01_core.staffDesc"});
        reData.setColumnDesc("dnbompt", new String[]{"dnId", "pproCode", "processCode"}, new String[]{"ce01_trdg.dnno", "ce01_core.proCode", "ce01_core.processCode"});
        reData.setColumnDesc("dnbomt", new String[]{"dnId", "proCode", "unitCode", "locCode", "locDesc", "processCode", "processDesc"}, new String[]{"ce01_trdg.dnno", "ce01_core.material", "ce01_core.unitCode", "ce01_core.locNo", "ce01_core.locDesc", "ce01_core.processCode", "ce01_core.processDesc"});
        reData.setColumnDesc("dndisc", new String[]{"dnId", "aCode", "aDesc"}, new String[]{"ce01_trdg.dnno","ce01_trdg.accNo", "ce01_trdg.aDesc"});
    }

    /**
     * Builds one text per dnt row from up to six source columns. Rows are read with 1-based
     * indexes from 1 to size. Example: with only the bDesc flag on, bDesc "Widget" and sorCode
     * "SO1", the result is "Widget" followed by what gen_displayMessData returns for the
     * order-number key and "SO1".
     */
    protected void gen_displaycode(CawReportSqlTable query, DnJrDto jrDto) {
        query.addField(new SqlTableField("displayCode", String.class));
        // Rich text is assumed only when the print format is exactly "richText". This flag is
        // passed to every br2nl call below.
        boolean styledText = "richText".equals(jrDto.getPrtTextFormat());

        String mydisplay = "";
        String mytemp = "";
        for (int i = 1; i <= query.size(); i++) {
            // The text is reset for each row, so nothing carries over from the previous line.
            mydisplay = "";
            if (jrDto.isPrtBDesc()) {
                mytemp = query.getString(i, "bDesc");
                if (!mytemp.isEmpty()) {
                    // A newline is inserted only when earlier text exists, so the first part never
                    // starts with a blank line.
                    mydisplay = mydisplay + (mydisplay.isEmpty() ? "":"\n") + br2nl(mytemp, styledText);
                }
            }
            if (jrDto.isPrtDDesc()) {
                // The detail description is left out whenever HTML text printing is on, even if
                // its own flag is set. The same applies to the ship mark below.
                if (!jrDto.isPrtTextHtml()) {
                    mytemp = query.getString(i, "dDesc");
                    if (!mytemp.isEmpty()) {
                        mydisplay = mydisplay + (mydisplay.isEmpty() ? "":"\n") +mytemp;
                    }
                }
            }
            if (jrDto.isPrtSmark()) {
                if (!jrDto.isPrtTextHtml()) {
                    mytemp = query.getString(i, "shipMark");
                    if (!mytemp.isEmpty()) {
                        // gen_displayMessData receives the text built so far and a message key,
                        // and what it returns is appended.
                        mydisplay = mydisplay + gen_displayMessData(mydisplay, "ce01_core.shipMark", mytemp);
                    }
                }

            }
            // Unlike the parts above, the order number, customer PO number and reference code are
            // not gated by any DTO flag. Each is added whenever it is non-empty.
            mytemp = query.getString(i, "sorCode");
            if (!mytemp.isEmpty()) {
                mydisplay = mydisplay + gen_displayMessData(mydisplay, "ce01_core.orderNo", br2nl(mytemp, styledText));
            }
            mytemp = query.getString(i, "cuspono");
            if (!mytemp.isEmpty()) {
                mydisplay = mydisplay + gen_displayMessData(mydisplay, "ce01_trdg.cuspono", br2nl(mytemp, styledText));
            }
            mytemp = query.getString(i, "refCode");
            if (!mytemp.isEmpty()) {
                mydisplay = mydisplay + gen_displayMessData(mydisplay, "ce01_trdg.refCodePrint", br2nl(mytemp, styledText));
            }

            query.setString(i, "displayCode", mydisplay);
        }
    }

    @Override
    public void handleI18nField(CawReportDataSet reData) {
        // The contact name is translated only when maindn was returned and has both the "man" and
        // "manI18nField" columns.
        super.handleI18nField(reData);
        CawReportSqlTable main = reData.getSqlResult("maindn");
        if (main != null) {
            if (main.isFieldExist("man") && main.isFieldExist("manI18nField")) {
                this.handleI18nField(this.getReportDto().getLangCode(), main, "man", "manI18nField", "cust", "man");
            }
        }

        // The loc field of each lot row is translated into the report's language code.
        this.handleI18nField(this.getReportDto().getLangCode(), reData.getSqlResult("dntlot"), new String[]{"loc"}, new String[]{"loc"});
    }

    @Override
    public void handleFieldRight(CawReportDataSet reData) {
        super.handleFieldRight(reData);
        DnJrDto jrDto = (DnJrDto)this.getReportDto();
        // Each displayed field is paired by position with the source field whose access right
        // governs it. For example, maindn.tel follows maindn.cusId and maindn.ttlTranQty follows
        // dnt.qty.
        this.setFieldRight(reData, new String[]{"maindn.man", "maindn.telCountry", "maindn.telArea", "maindn.tel", "maindn.fax", "maindn.doctypeCode", "maindn.doctypeDesc", "maindn.locCode", "maindn.locDesc", "maindn.virDeptCode", "maindn.virDeptDesc", "maindn.ttlTranQty", "maindn.ttlTranUnit"}, new String[]{"maindn.manId", "maindn.cusId", "maindn.cusId", "maindn.cusId", "maindn.cusId", "maindn.doctypeId", "maindn.doctypeId", "maindn.locId", "maindn.locId", "maindn.virDeptId", "maindn.virDeptId", "dnt.qty", "dnt.unitId"});

        this.setFieldRight(reData, new String[]{"dnt.proCode", "dnt.unitCode", "dnt.packingUnitCode", "dnt.innerUnitCode", "dnt.sourceCliCode", "dnt.sourceCliDesc", "dnt.locCode", "dnt.locDesc", "dnt.sorCode", "dnt.cuspono"}, new String[]{"dnt.proId", "dnt.unitId", "dnt.packingUnitId", "dnt.innerUnitId", "dnt.sourceCliId", "dnt.sourceCliId", "dnt.locId", "dnt.locId","dnt.sourceId", "dnt.sourceId"});

        this.setFieldRight(reData, new String[]{"dntlot.unitCode", "dntlot.lotLotno", "dntlot.lotQty", "dntlot.lotUnit"}, new String[]{"dntlot.unitId", "dntlot.lotno", "dntlot.qty", "dntlot.unitId"});
        this.setFieldRight(reData, new String[]{"remdn.shiptel", "remdn.shipfax"}, new String[]{"remdn.shipCodeId", "remdn.shipCodeId"});
        this.setFieldRight(reData, new String[]{"dndisc.aCode", "dndisc.aDesc"}, new String[]{"dndisc.accId", "dndisc.accId"});
        // From here, a whole lookup table is governed by the single parent key column it was
        // joined on.
        this.setFieldRight(reData, "staff", "maindn.staffId");
        this.setFieldRight(reData, "cus", "maindn.cusId");
        this.setFieldRight(reData, "cur", "maindn.curId");
        this.setFieldRight(reData, "cusacc", "maindn.cusId");
        this.setFieldRight(reData, "dept", "maindn.cnDeptId");
        this.setFieldRight(reData, "virdept", "maindn.virDeptId");
        this.setFieldRight(reData, "mloc", "maindn.locId");
        this.setFieldRight(reData, "pro", "dnt.proId");
        this.setFieldRight(reData, "proco", "dnt.proId");
        this.setFieldRight(reData, "loc", "dnt.locId");
        this.setFieldRight(reData, "lotcost", "dnt.lotNoId");
        this.setFieldRight(reData, "chacc", "dndisc.accId");

        // The boolean array mirrors the conditions in gen_displaycode, so a source column counts
        // toward displayCode's right only when it can appear in that text.
        this.setFieldRight(reData, "dnt.displayCode", new String[]{"dnt.bDesc", "dnt.dDesc", "dnt.shipMark", "dnt.sorCode", "dnt.cuspono", "dnt.refCode"}, new boolean[]{jrDto.isPrtBDesc(), jrDto.isPrtDDesc() && !jrDto.isPrtTextHtml(), jrDto.isPrtSmark() && !jrDto.isPrtTextHtml(), true, true, true});
    }

    @Override
    public CawReportDataSet genIdsData() {
        super.genIdsData();
        DnJrDto jrDto = (DnJrDto)this.getReportDto();
        // The id string is escaped before it is placed inside the single-quoted procedure
        // argument.
        String sql = "{CALL prtdn3('" + escapeSqlLiteral(jrDto.getMainIdString()) + "')}";
        MacQuery query = new MacQuery();
        query.setQuery(sql);
        return this.fillAndAdjustData(query);
    }

    /**
     * Doubles each backslash, then each single quote. For example, O'Brien\x becomes O''Brien\\x.
     * A null input is returned as null.
     */
    private static String escapeSqlLiteral(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }


}
