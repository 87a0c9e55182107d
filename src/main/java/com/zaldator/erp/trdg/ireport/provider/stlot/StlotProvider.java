/*
 * Prepares the data set for a header-and-detail print in which detail rows also carry a lot link.
 * genIdsData sends the selected ids to the prtstlot stored procedure and passes that query to
 * fillAndAdjustData. initReportStru registers the aliases, lotcost among them. adjustData builds a
 * displayCode column on the stlott rows, links the mainstlot header and the stlott rows to lookups
 * (stlott.lotNoId to lotcost) and nests stlott under mainstlot. handleFieldRight ties each printed
 * column or lookup table to its id field. Each step that reads the report DTO casts it to
 * StlotJrDto.
 */
package com.zaldator.erp.trdg.ireport.provider.stlot;

import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.data.ireport.CawReportSqlTable;
import com.zaldator.erp.core.share.util.MacReportUtil;
import com.zaldator.erp.trdg.ireport.TradeModuleProvider;
import com.zaldator.erp.trdg.share.data.ireport.stlot.StlotJrDto;

public class StlotProvider extends TradeModuleProvider {

    /**
     * setAlias calls are chained through seq from -1. lotcost is registered before mloc, and mloc
     * shares the base name loc with the loc alias, just as siguser and apvuser share user.
     */
    public void initReportStru(CawReportDataSet reData) {
        reData.setQuery(0);
        int seq = -1;
        seq = MacReportUtil.setAlias(reData, seq, "mainstlot", "mainstlot");
        seq = MacReportUtil.setAlias(reData, seq, "stlott", "stlott");
        seq = MacReportUtil.setAlias(reData, seq, "remstlot", "remstlot");
        seq = MacReportUtil.setAlias(reData, seq, "cur", "cur");
        seq = MacReportUtil.setAlias(reData, seq, "staff", "staff");
        seq = MacReportUtil.setAlias(reData, seq, "cndept", "dept");
        seq = MacReportUtil.setAlias(reData, seq, "siguser", "user");
        seq = MacReportUtil.setAlias(reData, seq, "apvuser", "user");
        seq = MacReportUtil.setAlias(reData, seq, "virdept", "virdept");
        seq = MacReportUtil.setAlias(reData, seq, "pro", "pro");
        seq = MacReportUtil.setAlias(reData, seq, "proco", "proco");
        seq = MacReportUtil.setAlias(reData, seq, "loc", "loc");
        seq = MacReportUtil.setAlias(reData, seq, "lotcost", "lotcost");
        seq = MacReportUtil.setAlias(reData, seq, "mloc", "loc");
        
    }

    @Override
    public void adjustData(CawReportDataSet reData) {
        super.adjustData(reData);
        // The report DTO must be a StlotJrDto, otherwise this cast throws ClassCastException.
        StlotJrDto jrDto = ((StlotJrDto)getReportDto());
        handleHtmlField(reData,jrDto);
        // The stlott rows get their displayCode before relations and the sub-report are declared,
        // so the new column travels with them.
        gen_displaycode(reData.getSqlResult("stlott"), jrDto);

        // remstlot, siguser and apvuser are joined by stId alone. The other lookups are joined by
        // a named pair of columns.
        reData.setRelationTo("mainstlot", "stId", "remstlot");
        reData.setRelationTo("mainstlot", "curId", "id", "cur");
        reData.setRelationTo("mainstlot", "staffId", "id", "staff");
        reData.setRelationTo("mainstlot", "cnDeptId", "id", "cndept");
        reData.setRelationTo("mainstlot", "stId", "siguser");
        reData.setRelationTo("mainstlot", "stId", "apvuser");
        reData.setRelationTo("mainstlot", "virDeptId", "id", "virdept");

        // proId links to id on pro and to hId on proco, so both lookups hang off the same detail
        // column.
        reData.setRelationTo("stlott", "proId", "id", "pro");
        reData.setRelationTo("stlott", "proId", "hId", "proco");
        reData.setRelationTo("stlott", "locId", "id", "loc");
        // Each detail row's lotNoId links to id on lotcost, which appears only in this lot
        // variant.
        reData.setRelationTo("stlott", "lotNoId", "id", "lotcost");

        // mloc joins on the header's locId, separate from loc, which follows the detail rows.
        reData.setRelationTo("mainstlot", "locId", "id", "mloc");
        
        // stlott is nested under mainstlot by stId and takes pro, proco, loc and lotcost with it.
        // mloc stays with the header.
        reData.assignSubReport("mainstlot","stlott", new String[]{"pro", "proco", "loc", "lotcost"},"stId");
        //set display name
        reData.setColumnDesc("mainstlot", new String[]{"stId", "code", "locCode", "locDesc","doctypeCode","doctypeDesc","virDeptCode","virDeptDesc"}
                , new String[]{"ce01_trdg.openingStockNo", "ce01_trdg.openingStockNo", "ce01_core.locNo", "ce01_core.locDesc", "ce01_core.doctypeCode", "ce01_core.doctypeDesc","ce01_core.virDeptCode","ce01_core.virDeptDesc"});
        // Column names and message keys are paired by position, so both arrays must keep the same
        // length and order.
        reData.setColumnDesc("stlott", new String[]{"stId", "proCode","unitCode", "locCode", "locDesc", "lotno"}
                , new String[]{"ce01_trdg.openingStockNo", "ce01_core.proCode","ce01_core.unitCode", "ce01_core.locNo", "ce01_core.locDesc", "ce01_trdg.lotNo"
                });
        reData.setColumnDesc("remstlot", "stId", "ce01_trdg.openingStockNo");
        reData.setColumnDesc("staff", new String[]{"id", "code", "desc"},
                new String[]{"ce01_core.staff", "ce01_core.staffCode", "ce01_core.staffDesc"});
        reData.setColumnDesc("cndept", new String[]{"id", "code", "desc"},
                new String[]{"ce01_core.cndept", "ce01_core.cnDeptNo", "ce01_core.cnDeptDesc"});
    }

    @Override
    public void handleFieldRight(CawReportDataSet reData) {
        super.handleFieldRight(reData);
        StlotJrDto jrDto = ((StlotJrDto)getReportDto());
        // Display fields pair by position with id fields, so each Code and Desc column follows the
        // id it was looked up from.
        setFieldRight(reData,new String[]{"mainstlot.locCode","mainstlot.locDesc","mainstlot.doctypeCode","mainstlot.doctypeDesc","mainstlot.virDeptCode","mainstlot.virDeptDesc"},
                new String[]{"mainstlot.locId","mainstlot.locId","mainstlot.doctypeId","mainstlot.doctypeId","mainstlot.virDeptId","mainstlot.virDeptId"
        });
        setFieldRight(reData,new String[]{"stlott.proCode","stlott.unitCode","stlott.locCode","stlott.locDesc"},
                new String[]{"stlott.proId","stlott.unitId","stlott.locId","stlott.locId"
        });
        setFieldRight(reData,"staff","mainstlot.staffId");
        setFieldRight(reData,"cur","mainstlot.curId");
        setFieldRight(reData,"cndept","mainstlot.cnDeptId");
        setFieldRight(reData,"virdept","mainstlot.virDeptId");
        setFieldRight(reData,"pro","stlott.proId");
        setFieldRight(reData,"proco","stlott.proId");
        setFieldRight(reData,"loc","stlott.locId");
        // lotcost follows stlott.lotNoId, the same column that links it in adjustData.
        setFieldRight(reData,"lotcost","stlott.lotNoId");
        setFieldRight(reData,"mloc","mainstlot.locId");
        
        // These flags mirror the tests in gen_displaycode, so the rights on displayCode line up
        // with the text it can hold.
        setFieldRight(reData,"stlott.displayCode",new String[]{"stlott.bDesc","stlott.dDesc"},new boolean[]{
          jrDto.isPrtBDesc(),jrDto.isPrtDDesc()&&!jrDto.isPrtTextHtml()});
        
    }

    @Override
    public CawReportDataSet genIdsData() {
        super.genIdsData();
        StlotJrDto jrDto = ((StlotJrDto)getReportDto());
        // The id list goes into the call as one quoted argument. A null id string becomes the text
        // null, giving prtstlot('null').
        String mainIds = jrDto.getMainIdString();
        // escape quotes so the id list cannot break out of the SQL literal
        String sp = "{CALL prtstlot('" + (mainIds == null ? null : mainIds.replace("'", "''")) + "')}";
        MacQuery macQuery = new MacQuery();
        macQuery.setQuery(sp);
        // The data set returned comes from fillAndAdjustData on this query, not from
        // super.genIdsData.
        return fillAndAdjustData(macQuery);
    }

    /**
     * Adds a String displayCode column to the lot detail rows. Each value joins bDesc, passed
     * through br2nl, and dDesc with a newline when their flags allow.
     */
    protected void gen_displaycode(CawReportSqlTable query, StlotJrDto jrDto) {
        query.addField(new SqlTableField("displayCode", String.class));
        // The rich-text choice comes only from the DTO, so it is read once before the loop.
        boolean styledText = "richText".equals(jrDto.getPrtTextFormat());
        String mydisplay = "";
        String mytemp = "";
        // Positions run from 1 through query.size() inclusive. With zero rows, the loop body never
        // runs.
        for (int mypos = 1; mypos <= query.size(); mypos++) {
            mydisplay ="";
            if (jrDto.isPrtBDesc()) {
                mytemp = query.getString(mypos, "bDesc");
                // Empty descriptions add nothing. If bDesc is empty and dDesc is Steel,
                // displayCode is Steel with no leading newline.
                if (!mytemp.isEmpty()) {
                    mydisplay += (mydisplay.isEmpty() ? "" : "\n") + br2nl(mytemp, styledText);
                }
            }
            // An HTML text setting drops dDesc even when isPrtDDesc is true.
            if (jrDto.isPrtDDesc()&&!jrDto.isPrtTextHtml()) {
                mytemp = query.getString(mypos, "dDesc");
                if (!mytemp.isEmpty()) {
                    mydisplay += (mydisplay.isEmpty() ? "" : "\n") + mytemp;
                }
            }
            query.setString(mypos, "displayCode", mydisplay);
        }
    }

}
