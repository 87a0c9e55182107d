/*
 * Builds the print data set for a trade report whose main table is aliased "mainpi". genIdsData
 * runs a stored procedure for the DTO's main id string and passes the query to fillAndAdjustData.
 * initReportStru binds each returned result set to an alias and a source name. The override hooks
 * then translate fields, derive display columns, link tables by key, nest sub-reports, label
 * columns and tie field visibility to controlling fields. The class keeps no state of its own;
 * work flows through the CawReportDataSet argument and the report DTO, which several methods cast
 * to PiJrDto, so the DTO must be of that type.
 */
package com.zaldator.erp.trdg.ireport.provider.pi;

import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.data.ireport.CawReportSqlTable;
import com.zaldator.erp.core.share.util.MacReportUtil;
import com.zaldator.erp.trdg.ireport.TradeModuleProvider;
import com.zaldator.erp.trdg.share.data.ireport.TradeJRDataSoruceUtil;
import com.zaldator.erp.trdg.share.data.ireport.pi.PiJrDto;

public class PiProvider extends TradeModuleProvider
{

    /**
     * Aliases are bound by position: the running index myi starts at -1 and each setAlias call
     * takes it and returns the value used by the next call. Inserting, removing or reordering a
     * line therefore shifts every later alias onto a different result set.
     */
    public void initReportStru(CawReportDataSet reData) {
        reData.setQuery(0);

        int myi = -1;
        myi = MacReportUtil.setAlias(reData, myi, "mainpi", "maintap");
        myi = MacReportUtil.setAlias(reData, myi, "pit", "apt");
        myi = MacReportUtil.setAlias(reData, myi, "pidisc", "pidisc");
        myi = MacReportUtil.setAlias(reData, myi, "rempi", "remtap");
        myi = MacReportUtil.setAlias(reData, myi, "cli", "ven");
        myi = MacReportUtil.setAlias(reData, myi, "cur", "cur");
        // domcur reuses the "cur" source name, just as siguser and apvuser share "user" and
        // sublotno shares "lotcost", so one source can serve several aliased tables.
        myi = MacReportUtil.setAlias(reData, myi, "domcur", "cur");
        myi = MacReportUtil.setAlias(reData, myi, "staff", "staff");
        myi = MacReportUtil.setAlias(reData, myi, "ratio", "price");
        myi = MacReportUtil.setAlias(reData, myi, "mainpret", "mainpret");
        myi = MacReportUtil.setAlias(reData, myi, "pro", "pro");
        myi = MacReportUtil.setAlias(reData, myi, "mainpo", "mainpo");
        myi = MacReportUtil.setAlias(reData, myi, "mainan", "mainan");
        myi = MacReportUtil.setAlias(reData, myi, "unit", "unit");

        myi = MacReportUtil.setAlias(reData, myi, "pihp", "pihp");
        myi = MacReportUtil.setAlias(reData, myi, "pitlot", "aptlot");

        myi = MacReportUtil.setAlias(reData, myi, "siguser", "user");
        myi = MacReportUtil.setAlias(reData, myi, "apvuser", "user");
        myi = MacReportUtil.setAlias(reData, myi, "venacc", "venacc");
        myi = MacReportUtil.setAlias(reData, myi, "dept", "dept");
        myi = MacReportUtil.setAlias(reData, myi, "virdept", "virdept");
        myi = MacReportUtil.setAlias(reData, myi, "proco", "proco");
        myi = MacReportUtil.setAlias(reData, myi, "chacc", "chacc");
        myi = MacReportUtil.setAlias(reData, myi, "lotcost", "lotcost");
        // sublotno is later linked to pitlot rows by lotNoId, while lotcost is linked to pit rows,
        // which is why the same source appears under two aliases.
        myi = MacReportUtil.setAlias(reData, myi, "sublotno", "lotcost");

    }

    /**
     * Base translation runs first, then this report's own fields are translated into the DTO's
     * language code.
     */
    @Override
    public void handleI18nField(CawReportDataSet reData) {
        super.handleI18nField(reData);
        CawReportSqlTable maindata = reData.getSqlResult("mainpi");
        // The "man" translation runs only when mainpi exists and carries both "man" and
        // "manI18nField", so a result set without the I18n column is left unchanged.
        boolean noneng = maindata != null && maindata.isFieldExist("man") && maindata.isFieldExist("manI18nField");
        if (noneng) {
            handleI18nField(getReportDto().getLangCode(), maindata, "man", "manI18nField", "vent", "man");
        }
        CawReportSqlTable pitlots = reData.getSqlResult("pitlot");
        // Only the loc column of the lot rows is translated, in place.
        handleI18nField(getReportDto().getLangCode(), pitlots, new String[]{"loc"}, new String[]{"loc"});
    }


    /**
     * Derived columns are generated on the raw tables first, then relations, sub-reports and
     * column labels are wired, so every computed field already exists by the time tables are
     * linked and nested.
     */
    @Override
    public void adjustData(CawReportDataSet reData) {
        super.adjustData(reData);

        PiJrDto jrDto = (PiJrDto) this.getReportDto();

        handleHtmlField(reData, jrDto);

        handleCurI18nField(reData.getSqlResult("cur"), jrDto.getSayTotallang());

        // Adds and fills pit.displayCode; handleFieldRight later ties its visibility to the fields
        // it is built from.
        gen_displaycode(reData.getSqlResult("pit"), jrDto);

        gen_discCount(reData.getSqlResult("mainpi"), reData.getSqlResult("pidisc"));


        // Totals are grouped on pinId, using ratio rows for unit conversion settings and the DTO's
        // print flags.
        TradeJRDataSoruceUtil.calc_tran_ttl_qty(reData.getSqlResult("pit"), reData.getSqlResult("mainpi"), reData.getSqlResult("ratio"), jrDto.isPrtTTLQty(), jrDto.getPrtUnitType(), "pinId");

        gen_lotno_list(reData.getSqlResult("pit"), reData.getSqlResult("pitlot"), "pinId", "pi");

        gen_dimension(reData.getSqlResult("mainpi"), reData.getSqlResult("pit"), jrDto.isPrtDimension(), jrDto.isPrtVolume());

        gen_ctnLabelField(reData.getSqlResult("pit"));
        TradeJRDataSoruceUtil.gen_displayqty(jrDto.getBeId(), jrDto.getModuleName(), reData.getSqlResult("pit"), jrDto.getLangCode());

        // The three-argument form links on one field name, while the four-argument form maps a
        // mainpi field to a differently named key in the target, for example venId to cli.id.
        reData.setRelationTo("mainpi", "pinId", "apt");
        reData.setRelationTo("mainpi", "pinId", "rempi");
        reData.setRelationTo("mainpi", "venId", "id", "cli");
        reData.setRelationTo("mainpi", "curId", "id", "cur");
        reData.setRelationTo("mainpi", "pinId", "domcur");
        reData.setRelationTo("mainpi", "staffId", "id", "staff");
        reData.setRelationTo("mainpi", "pinId", "siguser");
        reData.setRelationTo("mainpi", "pinId", "apvuser");

        reData.setRelationTo("pit", "pretId", "id", "mainpret");
        reData.setRelationTo("pit", "proId", "id", "pro");
        reData.setRelationTo("pit", "porId", "id", "mainpo");
        reData.setRelationTo("pit", "panId", "id", "mainan");
        reData.setRelationTo("pit", "unitId", "id", "unit");


        // venacc rows are matched on the target's hId column rather than id, as proco rows are for
        // pit.proId below.
        reData.setRelationTo("mainpi", "venId", "hId", "venacc");

        reData.setRelationTo("mainpi", "cnDeptId", "id", "dept");
        reData.setRelationTo("mainpi", "virDeptId", "id", "virdept");

        reData.setRelationTo("pit", "proId", "hId", "proco");
        reData.setRelationTo("pit", "lotNoId", "id", "lotcost");
        reData.setRelationTo("pidisc", "accId", "id", "chacc");
        reData.setRelationTo("pitlot", "lotNoId", "id", "sublotno");

        // pit rows are nested under each mainpi row by pinId, and the listed lookup tables travel
        // with them so the sub-report can resolve unit, product and lot fields.
        reData.assignSubReport("mainpi", "pit", new String[]{"unit", "pro","proco","lotcost"}, "pinId");
        reData.assignSubReport("mainpi", "pidisc", new String[]{"chacc"}, "pinId");
        // pihp is nested with no lookup tables, so a null list is passed.
        reData.assignSubReport("mainpi", "pihp", null, "pinId");
        // Lot rows nest under pit by a two-field key, pinId plus footerKey, so a lot row attaches
        // to a single pit row rather than to every line of the same document.
        reData.assignSubReport("pit", "pitlot", new String[]{"sublotno"}, new String[]{"pinId", "footerKey"});


        // Field names and message keys pair by position, so both arrays must keep the same length
        // and order. The trailing comma after virDeptDesc adds no element, so each array has 14
        // entries.
        reData.setColumnDesc("mainpi",
                new String[]{"pinId", "code", "man", "email", "telCountry", "telArea", "tel", "faxCountry", "faxArea", "fax", "jlTypeCode", "jlTypeDesc", "virDeptCode", "virDeptDesc",},
                new String[]{"ce01_trdg.pinno", "ce01_trdg.pinno", "ce01_core.contactPerson", "ce01_core.manEmail", "ce01_core.manTelCountry", "ce01_core.manTelArea", "ce01_core.manTel",
                        "ce01_core.manFaxCountry", "ce01_core.manFaxArea", "ce01_core.manFax", "ce01_core.doctypeCode", "ce01_core.doctypeDesc", "ce01_core.virDeptCode", "ce01_core.virDeptDesc"});

        reData.setColumnDesc("pit",new String[]{"pinId", "sourceCliCode","sourceCliDesc"},new String[]{"ce01_trdg.pinno", "ce01_core.sourceVenCode","ce01_core.sourceVenDesc"});

        reData.setColumnDesc("pidisc",new String[]{"pinId", "aCode","aDesc"},new String[]{"ce01_trdg.pinno", "ce01_trdg.accNo","ce01_trdg.aDesc"});

        reData.setColumnDesc("rempi", "pinId", "ce01_trdg.pinno");
        reData.setColumnDesc("cur", new String[]{"id", "code"}, new String[]{"ce01_core.cur", "ce01_core.curCode"});
        reData.setColumnDesc("staff", new String[]{"id", "code", "desc"}, new String[]{"ce01_core.staff", "ce01_core.staffCode", "ce01_core.staffDesc"});
        // Both id and code of cli are labelled with the same message key.
        reData.setColumnDesc("cli", new String[]{"id", "code"}, new String[]{"ce01_core.ven", "ce01_core.ven"});
        reData.setColumnDesc("mainpret", new String[]{"id", "code"}, new String[]{"ce01_trdg.preno", "ce01_trdg.preno"});

        reData.setColumnDesc("pro", new String[]{"id", "code"}, new String[]{"ce01_core.pro", "ce01_core.proCode"});
        reData.setColumnDesc("mainpo", new String[]{"id", "code"}, new String[]{"ce01_trdg.purchaseOrder", "ce01_trdg.purchaseOrderNo"});
        reData.setColumnDesc("mainan", new String[]{"id", "code"}, new String[]{"ce01_trdg.GRN", "ce01_trdg.panno"});
        reData.setColumnDesc("unit", new String[]{"id", "code"}, new String[]{"ce01_core.unit", "ce01_core.unitCode"});

    }



    /**
     * Each setFieldRight call pairs displayed fields with the field whose access right controls
     * them, by position. For example, mainpi.tel and mainpi.fax follow the right on mainpi.venId,
     * and ttlTranQty follows pit.qty.
     */
    @Override
    public void handleFieldRight(CawReportDataSet reData) {
        super.handleFieldRight(reData);

        PiJrDto jrDto = (PiJrDto) this.getReportDto();

        setFieldRight(reData, new String[]{"mainpi.man",
                        "mainpi.telCountry",
                        "mainpi.telArea",
                        "mainpi.tel",
                        "mainpi.fax",
                        "mainpi.jlTypeCode",
                        "mainpi.jlTypeDesc",
                        "mainpi.virDeptCode",
                        "mainpi.virDeptDesc",
                        "mainpi.ttlTranQty",
                        "mainpi.ttlTranUnit",
                },
                new String[]{"mainpi.manId",
                        "mainpi.venId",
                        "mainpi.venId",
                        "mainpi.venId",
                        "mainpi.venId",
                        "mainpi.jlTypeId",
                        "mainpi.jlTypeId",
                        "mainpi.virDeptId",
                        "mainpi.virDeptId",
                        "pit.qty",
                        "pit.unitId"
                });

        // The mainpret, mainan and mainpo codes are all governed by the single pit.sourceId field.
        setFieldRight(reData, new String[]{
                        "pit.unitCode",
                        "pit.sourceCliCode",
                        "pit.sourceCliDesc",
                        "pro.code",
                        "mainpret.code",
                        "mainan.code",
                        "mainpo.code",
                }, new String[]{
                        "pit.unitId",
                        "pit.sourceCliId",
                        "pit.sourceCliId",
                        "pit.proId",
                        "pit.sourceId",
                        "pit.sourceId",
                        "pit.sourceId",
                });

        setFieldRight(reData, new String[]{"pidisc.aCode", "pidisc.aDesc"
                }, new String[]{
                        "pidisc.accId",
                        "pidisc.accId"
                });

        setFieldRight(reData, new String[]{"pitlot.unitCode",
                        "pitlot.lotLotno",
                        "pitlot.lotQty",
                        "pitlot.lotUnit",
                }, new String[]{"pitlot.unitId",
                        "pitlot.lotno",
                        "pitlot.qty",
                        "pitlot.unitId",
                });

        // This form governs a whole aliased table by one field, so cur and domcur both follow
        // mainpi.curId.
        setFieldRight(reData, "staff", "mainpi.staffId");
        setFieldRight(reData, "cur", "mainpi.curId");
        setFieldRight(reData, "domcur", "mainpi.curId");
        setFieldRight(reData, "cli", "mainpi.venId");


        setFieldRight(reData, "venacc", "mainpi.venId");
        setFieldRight(reData, "dept", "mainpi.cnDeptId");
        setFieldRight(reData, "virdept", "mainpi.virDeptId");
        setFieldRight(reData, "pro", "pit.proId");
        setFieldRight(reData, "proco", "pit.proId");
        setFieldRight(reData, "chacc", "pidisc.accId");
        setFieldRight(reData, "lotcost", "pit.lotNoId");

        // displayCode is controlled through its parts: bDesc and dDesc count only under the same
        // flags gen_displaycode checks, while porCode and refCode are always included.
        setFieldRight(reData, "pit.displayCode", new String[]{
                        "pit.bDesc",
                        "pit.dDesc",
                        "pit.porCode",
                        "pit.refCode"
                },
                new boolean[]{
                        jrDto.isPrtBDesc(),
                        jrDto.isPrtDDesc() && (!jrDto.isPrtTextHtml()),
                        true,
                        true
                });
    }


    /**
     * The SQL text places the DTO's main id string inside quotes in a CALL to prtpi2. The data set
     * returned is the one produced by fillAndAdjustData.
     */
    @Override
    public CawReportDataSet genIdsData() {
        // The base call's return value is discarded; only its side effects are kept.
        super.genIdsData();
        PiJrDto jrDto = (PiJrDto) this.getReportDto();
        String sql = "{CALL prtpi2('" + jrDto.getMainIdString() + "')}";

        MacQuery query = new MacQuery();
        query.setQuery(sql);
        return this.fillAndAdjustData(query);
    }

    /**
     * Adds a String column named displayCode to the table, then fills it on each row by appending
     * non-empty parts in a fixed order: bDesc, dDesc, porCode, anCode, pretCode, refCode.
     */
    protected void gen_displaycode(CawReportSqlTable query, PiJrDto jrDto) {
        query.addField(new SqlTableField("displayCode", String.class));

        // styledText is true only when the format string equals "richText"; it is passed to br2nl
        // for every part except dDesc.
        boolean styledText = "richText".equals(jrDto.getPrtTextFormat());
        String mydisplay = "";
        String mytemp = "";
        // Rows are addressed from 1 to size inclusive.
        for (int i = 1; i <= query.size(); i++) {
            // The buffer is reset on each row so text never carries over to the next row.
            mydisplay = "";
            if (jrDto.isPrtBDesc()) {
                mytemp = query.getString(i, "bDesc");
                if (!mytemp.isEmpty()) {
                    // A newline is inserted only when text has already been collected. For
                    // example, bDesc "A" and dDesc "B" give "A\nB", while an empty bDesc leaves
                    // just "B".
                    mydisplay += ((mydisplay.isEmpty()) ? "" : "\n") + br2nl(mytemp, styledText);
                }
            }
            if ((jrDto.isPrtDDesc() && (!jrDto.isPrtTextHtml()))) {
                mytemp = query.getString(i, "dDesc");
                if (!mytemp.isEmpty()) {
                    // dDesc is appended as it is, without br2nl, and only when HTML text printing
                    // is off.
                    mydisplay += ((mydisplay.isEmpty()) ? "" : "\n") + mytemp;
                }
            }
            mytemp = query.getString(i, "porCode");
            if (!mytemp.isEmpty()) {
                // gen_displayMessData receives the text collected so far together with a message
                // key; its result is appended to the buffer.
                mydisplay += gen_displayMessData(mydisplay, "ce01_core.orderNo", br2nl(mytemp, styledText));
            }

            // The GRN number and preno parts are added only when isPrtAnno is set.
            if (jrDto.isPrtAnno()) {
                mytemp = query.getString(i, "anCode");
                if (!mytemp.isEmpty()) {
                    mydisplay += gen_displayMessData(mydisplay, "ce01_trdg.panno", br2nl(mytemp, styledText));
                }
                mytemp = query.getString(i, "pretCode");
                if (!mytemp.isEmpty()) {
                    mydisplay += gen_displayMessData(mydisplay, "ce01_trdg.preno", br2nl(mytemp, styledText));
                }
            }
            mytemp = query.getString(i, "refCode");
            if (!mytemp.isEmpty()) {
                mydisplay += gen_displayMessData(mydisplay, "ce01_trdg.refCodePrint", br2nl(mytemp, styledText));
            }
            query.setString(i, "displayCode", mydisplay);
        }

    }


}
