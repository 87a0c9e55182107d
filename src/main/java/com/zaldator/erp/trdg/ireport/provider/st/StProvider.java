/*
 * Prepares the data set for a header-and-detail print. genIdsData sends the selected ids to the
 * prtst stored procedure and hands that query to fillAndAdjustData. initReportStru registers the
 * table aliases. adjustData adds a computed displayCode column to the stt detail rows, links the
 * mainst header and the stt rows to their lookup tables, and makes stt a sub-report of mainst.
 * handleFieldRight ties printed columns and lookup tables to the id fields that link them. Every
 * step that reads the report DTO casts it to StJrDto and reads its print flags.
 */
package com.zaldator.erp.trdg.ireport.provider.st;

import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.data.ireport.CawReportSqlTable;
import com.zaldator.erp.core.share.util.MacReportUtil;
import com.zaldator.erp.trdg.ireport.TradeModuleProvider;
import com.zaldator.erp.trdg.share.data.ireport.st.StJrDto;

public class StProvider extends TradeModuleProvider {

    /**
     * Each setAlias call takes the seq returned by the one before, starting from -1. Several
     * aliases can share one base name: siguser and apvuser both use user, and mloc and loc both
     * use loc.
     */
    public void initReportStru(CawReportDataSet reData) {
        reData.setQuery(0);
        int seq = -1;
        seq = MacReportUtil.setAlias(reData, seq, "mainst", "mainst");
        seq = MacReportUtil.setAlias(reData, seq, "stt", "stt");
        seq = MacReportUtil.setAlias(reData, seq, "remst", "remst");
        seq = MacReportUtil.setAlias(reData, seq, "cur", "cur");
        seq = MacReportUtil.setAlias(reData, seq, "staff", "staff");
        seq = MacReportUtil.setAlias(reData, seq, "cndept", "dept");
        seq = MacReportUtil.setAlias(reData, seq, "siguser", "user");
        seq = MacReportUtil.setAlias(reData, seq, "apvuser", "user");
        seq = MacReportUtil.setAlias(reData, seq, "virdept", "virdept");
        seq = MacReportUtil.setAlias(reData, seq, "pro", "pro");
        seq = MacReportUtil.setAlias(reData, seq, "proco", "proco");
        seq = MacReportUtil.setAlias(reData, seq, "loc", "loc");
        seq = MacReportUtil.setAlias(reData, seq, "mloc", "loc");
    }

    @Override
    public void adjustData(CawReportDataSet reData) {
        super.adjustData(reData);
        // The report DTO must be a StJrDto or this cast throws ClassCastException. Its print flags
        // drive both the HTML handling and the displayCode text.
        StJrDto jrDto = ((StJrDto)getReportDto());
        handleHtmlField(reData,jrDto);
        // displayCode is added to the stt rows before any relation or column description is set,
        // so the column is already there when stt is attached as a sub-report below.
        gen_displaycode(reData.getSqlResult("stt"), jrDto);

        // remst, siguser and apvuser are linked by stId alone. The other lookups are linked by a
        // pair of column names, such as curId with id for cur.
        reData.setRelationTo("mainst", "stId", "remst");
        reData.setRelationTo("mainst", "curId", "id", "cur");
        reData.setRelationTo("mainst", "staffId", "id", "staff");
        reData.setRelationTo("mainst", "cnDeptId", "id", "cndept");
        reData.setRelationTo("mainst", "stId","siguser");
        reData.setRelationTo("mainst", "stId","apvuser");
        reData.setRelationTo("mainst", "virDeptId", "id", "virdept");

        // proId is linked twice, to id on pro and to hId on proco, so each detail row can reach
        // both tables.
        reData.setRelationTo("stt", "proId", "id", "pro");
        reData.setRelationTo("stt", "proId", "hId", "proco");
        reData.setRelationTo("stt", "locId", "id", "loc");

        // mloc is a second alias of loc that joins on the header's locId. It is kept apart from
        // loc, which joins on each detail row's locId.
        reData.setRelationTo("mainst", "locId", "id", "mloc");
        
        // stt becomes a sub-report of mainst keyed on stId and takes pro, proco and loc along with
        // it. mloc is not in this list, so it stays with the header.
        reData.assignSubReport("mainst","stt", new String[]{"pro", "proco", "loc"},"stId");
        //set display name
        reData.setColumnDesc("mainst", new String[]{"stId", "code", "locCode", "locDesc","doctypeCode","doctypeDesc","virDeptCode","virDeptDesc"}
                , new String[]{"ce01_trdg.openingStockNo", "ce01_trdg.openingStockNo", "ce01_core.locNo", "ce01_core.locDesc", "ce01_core.doctypeCode", "ce01_core.doctypeDesc","ce01_core.virDeptCode","ce01_core.virDeptDesc"});
        // As in the mainst call above, each column is paired by position with the message key in
        // the second array, so both arrays must keep the same length and order. stId and code
        // share one key.
        reData.setColumnDesc("stt", new String[]{"stId", "proCode","unitCode", "locCode", "locDesc", "lotno"}
                , new String[]{"ce01_trdg.openingStockNo", "ce01_core.proCode","ce01_core.unitCode", "ce01_core.locNo", "ce01_core.locDesc", "ce01_trdg.lotNo"});
        reData.setColumnDesc("remst", "stId", "ce01_trdg.openingStockNo");
        reData.setColumnDesc("staff", new String[]{"id", "code", "desc"},
                new String[]{"ce01_core.staff", "ce01_core.staffCode", "ce01_core.staffDesc"});
        reData.setColumnDesc("cndept", new String[]{"id", "code", "desc"},
                new String[]{"ce01_core.cndept", "ce01_core.cnDeptNo", "ce01_core.cnDeptDesc"});
    }

    @Override
    public void handleFieldRight(CawReportDataSet reData) {
        super.handleFieldRight(reData);
        StJrDto jrDto = ((StJrDto)getReportDto());
        // Each display field is paired by position with an id field, so locCode and locDesc both
        // follow mainst.locId.
        setFieldRight(reData,new String[]{"mainst.locCode","mainst.locDesc","mainst.doctypeCode","mainst.doctypeDesc","mainst.virDeptCode","mainst.virDeptDesc"},
                new String[]{"mainst.locId","mainst.locId","mainst.doctypeId","mainst.doctypeId","mainst.virDeptId","mainst.virDeptId"
        });
        setFieldRight(reData,new String[]{"stt.proCode","stt.unitCode","stt.locCode","stt.locDesc"},
                new String[]{"stt.proId","stt.unitId","stt.locId","stt.locId"
        });
        // Each lookup table is tied to the header or detail id that links it in adjustData.
        setFieldRight(reData,"staff","mainst.staffId");
        setFieldRight(reData,"cur","mainst.curId");
        setFieldRight(reData,"cndept","mainst.cnDeptId");
        setFieldRight(reData,"virdept","mainst.virDeptId");
        setFieldRight(reData,"pro","stt.proId");
        setFieldRight(reData,"proco","stt.proId");
        setFieldRight(reData,"loc","stt.locId");
        setFieldRight(reData,"mloc","mainst.locId");
        
        // These flags repeat the conditions gen_displaycode uses to include bDesc and dDesc, so
        // the rights on displayCode match the parts that can appear in it.
        setFieldRight(reData,"stt.displayCode",new String[]{"stt.bDesc","stt.dDesc"},new boolean[]{
          jrDto.isPrtBDesc(),jrDto.isPrtDDesc()&&!jrDto.isPrtTextHtml()});
    }

    @Override
    public CawReportDataSet genIdsData() {
        super.genIdsData();
        StJrDto jrDto = ((StJrDto)getReportDto());
        // The whole id list is sent as one quoted argument inside a JDBC escape call. A null id
        // string is concatenated as the text null, giving prtst('null').
        String mainIds = jrDto.getMainIdString();
        // escape quotes so the id list cannot break out of the SQL literal
        String sp = "{CALL prtst('" + (mainIds == null ? null : mainIds.replace("'", "''")) + "')}";
        MacQuery macQuery = new MacQuery();
        macQuery.setQuery(sp);
        // The data set returned comes from fillAndAdjustData on this query, not from
        // super.genIdsData.
        return fillAndAdjustData(macQuery);
    }

    /**
     * Adds a String displayCode column to the detail table and fills it row by row. It joins
     * bDesc, passed through br2nl, and dDesc with a newline, each only when its flag allows.
     */
    protected void gen_displaycode(CawReportSqlTable query, StJrDto jrDto) {
        query.addField(new SqlTableField("displayCode", String.class));
        // styledText depends only on the DTO, so it is worked out once and then passed to br2nl
        // for every row.
        boolean styledText = "richText".equals(jrDto.getPrtTextFormat());
        String mydisplay = "";
        String mytemp = "";
        // Rows are read by 1-based position up to and including query.size(). An empty table gets
        // the column but no values.
        for (int mypos = 1; mypos <= query.size(); mypos++) {
            mydisplay ="";
            if (jrDto.isPrtBDesc()) {
                mytemp = query.getString(mypos, "bDesc");
                // Empty parts are skipped, so no blank line appears. With bDesc empty and dDesc
                // Large, displayCode is just Large; with both flags off, it is the empty string.
                if (!mytemp.isEmpty()) {
                    mydisplay += (mydisplay.isEmpty() ? "" : "\n") + br2nl(mytemp, styledText);
                }
            }
            // dDesc is left out whenever isPrtTextHtml is true, even if isPrtDDesc is set.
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
