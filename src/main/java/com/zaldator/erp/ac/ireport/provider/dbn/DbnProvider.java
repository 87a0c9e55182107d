/*
 * Report provider whose data comes from a single stored-procedure call over the selected main ids.
 * genIdsData builds that call and hands the query to fillAndAdjustData. initReportStru names the
 * returned result tables through a running index, and adjustData works on those named tables: it
 * adds derived columns, links the header table mainartran to its lookup tables, attaches the line,
 * hp and deposit tables as subreports and sets column labels. handleFieldRight ties displayed
 * fields and whole lookup tables to the id fields that govern their access.
 */
package com.zaldator.erp.ac.ireport.provider.dbn;

import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.data.ireport.CawReportSqlTable;
import com.zaldator.erp.ac.share.data.ireport.dbn.DbnJrDto;
import com.zaldator.erp.core.ejb.ireport.MacModuleProvider;
import com.zaldator.erp.core.share.util.MacReportUtil;

public class DbnProvider extends MacModuleProvider {

    public void initReportStru(final CawReportDataSet reData) {

        reData.setQuery(0);

        // The index starts at -1 and each setAlias call returns the value passed to the next, so
        // the order of these calls decides the index each alias receives; reordering them changes
        // it for every later alias.
        int i = -1;
        i = MacReportUtil.setAlias(reData, i, "mainartran", "mainartran");
        i = MacReportUtil.setAlias(reData, i, "artrant", "artrant");
        i = MacReportUtil.setAlias(reData, i, "artranhp", "artranhp");
        i = MacReportUtil.setAlias(reData, i, "remartran", "remartran");

        // From here the alias and the second name can differ: cli is registered under cus, cur and
        // domcur both use cur, and siguser and apvuser both use user.
        i = MacReportUtil.setAlias(reData, i, "cli", "cus");
        i = MacReportUtil.setAlias(reData, i, "cur", "cur");
        i = MacReportUtil.setAlias(reData, i, "domcur", "cur");
        i = MacReportUtil.setAlias(reData, i, "staff", "staff");
        i = MacReportUtil.setAlias(reData, i, "siguser", "user");
        i = MacReportUtil.setAlias(reData, i, "apvuser", "user");
        i = MacReportUtil.setAlias(reData, i, "dept", "dept");
        i = MacReportUtil.setAlias(reData, i, "virdept", "virdept");
        i = MacReportUtil.setAlias(reData, i, "chacc", "chacc");
        i = MacReportUtil.setAlias(reData, i, "artrandepo", "artrandepo");
    }

    @Override
    public void adjustData(final CawReportDataSet reData) {
        super.adjustData(reData);

        final DbnJrDto jrDto = (DbnJrDto) getReportDto();

        // The currency table cur is adjusted with the language chosen for the say-total text in
        // the report DTO.
        handleCurI18nField(reData.getSqlResult("cur"), jrDto.getSayTotallang());

        handleHtmlField(reData, jrDto);

        // Adds and fills the displayCode column on every artrant row, as gen_displaycode below
        // shows.
        gen_displaycode(reData.getSqlResult("artrant"), jrDto);

        gen_displayTelFax2(reData.getSqlResult("mainartran"), reData.getSqlResult("cli"), jrDto.getLangCode());

        // Every relation hangs off mainartran except chacc; calls giving one key use arTranId
        // alone, while the four-argument form maps a mainartran column to a column of the target,
        // for example curId to cur.id.
        reData.setRelationTo("mainartran", "arTranId", "remartran");
        // Customer rows are matched on AIType and AIId together, paired by position in the two
        // arrays.
        reData.setRelationTo("mainartran", new String[]{"AIType", "AIId"}, new String[]{"AIType", "AIId"}, "cli");
        reData.setRelationTo("mainartran", "curId", "id", "cur");
        reData.setRelationTo("mainartran", "arTranId", "domcur");
        reData.setRelationTo("mainartran", "staffId", "id", "staff");
        reData.setRelationTo("mainartran", "arTranId", "siguser");
        reData.setRelationTo("mainartran", "arTranId", "apvuser");
        reData.setRelationTo("mainartran", "cnDeptId", "id", "dept");
        reData.setRelationTo("mainartran", "virDeptId", "id", "virdept");
        // chacc is linked from the line table artrant rather than the header, by artrant.accId to
        // chacc.id.
        reData.setRelationTo("artrant", "accId", "id", "chacc");

        // The line, hp and deposit tables become subreports of mainartran keyed by arTranId; only
        // artrant carries a related table, chacc, along with it.
        reData.assignSubReport("mainartran", "artrant", new String[]{"chacc"}, "arTranId");
        reData.assignSubReport("mainartran", "artranhp", null, "arTranId");
        reData.assignSubReport("mainartran", "artrandepo", null, "arTranId");

        // The two arrays are parallel, fourteen column names against fourteen label keys, so
        // arTranId and code both get the sinno label.
        reData.setColumnDesc("mainartran", new String[]{
                        "arTranId", "code", "man", "email", "telCountry", "telArea", "tel", "faxCountry", "faxArea", "fax", "jlTypeCode", "jlTypeDesc", "virDeptCode", "virDeptDesc"
                }, new String[]{
                        "ce01_trdg.sinno",
                        "ce01_trdg.sinno",
                        "ce01_core.contactPerson",
                        "ce01_core.manEmail",
                        "ce01_core.manTelCountry",
                        "ce01_core.manTelArea",
                        "ce01_core.manTel",
                        "ce01_core.manFaxCountry",
                        "ce01_core.manFaxArea",
                        "ce01_core.manFax",
                        "ce01_core.doctypeCode",
                        "ce01_core.doctypeDesc",
                        "ce01_core.virDeptCode",
                        "ce01_core.virDeptDesc"
                }
        );

        reData.setColumnDesc("artrant", "arTranId", "ce01_trdg.sinno");
        reData.setColumnDesc("artranhp", "arTranId", "ce01_trdg.sinno");
        reData.setColumnDesc("remartran", "arTranId", "ce01_trdg.sinno");
        reData.setColumnDesc("staff", new String[]{"id", "code", "desc"},
                new String[]{"ce01_core.staff", "ce01_core.staffCode", "ce01_core.staffDesc"});

        reData.setColumnDesc("domcur", new String[]{"id", "code", "desc"},
                new String[]{"ce01_core.domCur", "ce01_core.domCurCode", "ce01_core.domCurDesc"});

        // The id and the code of the customer show the same label key.
        reData.setColumnDesc("cli", new String[]{"id", "code"}, new String[]{"ce01_core.cus", "ce01_core.cus"});
    }

    @Override
    public void handleFieldRight(final CawReportDataSet reData) {
        super.handleFieldRight(reData);
        // Parallel arrays of thirteen entries each: the eight contact fields from man to fax are
        // all governed by manId, AICode by AIId, and the type and virtual department code and
        // description by jlTypeId and virDeptId.
        setFieldRight(reData, new String[]{
                        "mainartran.man",
                        "mainartran.email",
                        "mainartran.telCountry",
                        "mainartran.telArea",
                        "mainartran.tel",
                        "mainartran.faxCountry",
                        "mainartran.faxArea",
                        "mainartran.fax",
                        "mainartran.AICode",
                        "mainartran.jlTypeCode",
                        "mainartran.jlTypeDesc",
                        "mainartran.virDeptCode",
                        "mainartran.virDeptDesc"},
                new String[]{
                        "mainartran.manId",
                        "mainartran.manId",
                        "mainartran.manId",
                        "mainartran.manId",
                        "mainartran.manId",
                        "mainartran.manId",
                        "mainartran.manId",
                        "mainartran.manId",
                        "mainartran.AIId",
                        "mainartran.jlTypeId",
                        "mainartran.jlTypeId",
                        "mainartran.virDeptId",
                        "mainartran.virDeptId"
                });


        // From here a whole lookup table is governed by one id field of the table it is linked
        // from.
        setFieldRight(reData, "staff", "mainartran.staffId");
        setFieldRight(reData, "cli", "mainartran.AIId");
        setFieldRight(reData, "cur", "mainartran.curId");
        setFieldRight(reData, "domcur", "mainartran.curId");
        setFieldRight(reData, "dept", "mainartran.cnDeptId");
        setFieldRight(reData, "virdept", "mainartran.virDeptId");
        setFieldRight(reData, "chacc", "artrant.accId");
        // displayCode is tied to the three columns it is built from, each with the flag set to
        // true.
        setFieldRight(reData, "artrant.displayCode", new String[]{"artrant.sorCode", "artrant.refCode", "artrant.cuspono"}, new boolean[]{true, true,true});
    }

    @Override
    public CawReportDataSet genIdsData() {
        super.genIdsData();
        final DbnJrDto jrDto = (DbnJrDto) getReportDto();
        // The main id string is placed inside single quotes as the only argument of the prtdbn
        // procedure call.
        String sql = "{CALL prtdbn('" + jrDto.getMainIdString() + "')}";
        MacQuery query = new MacQuery();
        query.setQuery(sql);

        return fillAndAdjustData(query);
    }

    // Builds the displayCode column from the order no., reference code and customer PO no. of each line
    protected void gen_displaycode(CawReportSqlTable query, DbnJrDto jrDto) {
        // The column is added before the loop so that setString has a target on each row.
        query.addField(new SqlTableField("displayCode", String.class));

        String mydisplay = "";
        String mytemp = "";

        // Rows are numbered from 1 to size inclusive.
        for (int i = 1; i <= query.size(); i++) {
            // Reset for each row so no text carries over. Each non-empty value appends the text
            // returned by gen_displayMessData, which also receives the text built so far. For
            // example, sorCode S1, an empty refCode and cuspono P9 append two pieces, order number
            // first and customer PO second, and refCode is skipped.
            mydisplay = "";
            mytemp = query.getString(i, "sorCode");
            if (!mytemp.isEmpty()) {
                mydisplay = mydisplay + gen_displayMessData(mydisplay, "ce01_core.orderNo", mytemp);
            }
            mytemp = query.getString(i, "refCode");
            if (!mytemp.isEmpty()) {
                mydisplay = mydisplay + gen_displayMessData(mydisplay,"ce01_trdg.venRefCode",mytemp);
            }
            mytemp = query.getString(i, "cuspono");
            if (!mytemp.isEmpty()) {
                mydisplay = mydisplay + gen_displayMessData(mydisplay,"ce01_trdg.cuspono",mytemp);
            }
            query.setString(i,"displayCode",mydisplay);
        }
    }
}
