/*
 * Prints a stock register report with three levels: header, footer lines and lot detail.
 * genIdsData runs a stored procedure for the selected document ids, and initReportStru gives each
 * returned result set an alias. adjustData builds display text, links lookup tables by id, nests
 * footer rows under the header and nests lot rows under the footer. handleI18nField translates
 * location columns, and handleFieldRight ties each printed column to a source id column. All of
 * these methods read result sets by the same alias names, so a renamed alias must change
 * everywhere.
 */
package com.zaldator.erp.trdg.ireport.provider.defstkreg;

import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.data.ireport.CawReportSqlTable;
import com.zaldator.erp.core.share.util.MacReportUtil;
import com.zaldator.erp.trdg.ireport.TradeModuleProvider;
import com.zaldator.erp.trdg.share.data.ireport.defstkreg.DefstkregJrDto;

public class DefstkregProvider extends TradeModuleProvider {

    @Override
    public void initReportStru(CawReportDataSet reData) {
        reData.setQuery(0);
        // Aliases are registered in call order through the running index, and several aliases
        // reuse one type. siguser and apvuser are both user, and loc, aloc, mloc and maloc are all
        // loc. sublotno is a second lotcost, so the lot-detail rows get their own lookup.
        int i = -1;
        i = MacReportUtil.setAlias(reData, i, "maindefstkreg", "maindefstkreg");
        i = MacReportUtil.setAlias(reData, i, "footer", "defstkregt");
        i = MacReportUtil.setAlias(reData, i, "remdefstkreg", "remdefstkreg");
        i = MacReportUtil.setAlias(reData, i, "defstkregtlot", "defstkregtlot");
        i = MacReportUtil.setAlias(reData, i, "staff", "staff");
        i = MacReportUtil.setAlias(reData, i, "siguser", "user");
        i = MacReportUtil.setAlias(reData, i, "apvuser", "user");
        i = MacReportUtil.setAlias(reData, i, "dept", "dept");
        i = MacReportUtil.setAlias(reData, i, "virdept", "virdept");
        i = MacReportUtil.setAlias(reData, i, "pro", "pro");
        i = MacReportUtil.setAlias(reData, i, "proco", "proco");
        i = MacReportUtil.setAlias(reData, i, "loc", "loc");
        i = MacReportUtil.setAlias(reData, i, "aloc", "loc");
        i = MacReportUtil.setAlias(reData, i, "lotcost", "lotcost");
        i = MacReportUtil.setAlias(reData, i, "mloc", "loc");
        i = MacReportUtil.setAlias(reData, i, "maloc", "loc");
        i = MacReportUtil.setAlias(reData, i, "sublotno", "lotcost");
    }

    @Override
    public void handleI18nField(CawReportDataSet reData) {
        super.handleI18nField(reData);
        DefstkregJrDto jrDto = (DefstkregJrDto) getReportDto();
        // The same pair of arrays is applied to the header, footer and lot tables.
        this.handleI18nField(jrDto.getLangCode(), reData.getSqlResult("maindefstkreg"),
                new String[]{"loc", "loc"}, new String[]{"loc", "aloc"});
        this.handleI18nField(jrDto.getLangCode(), reData.getSqlResult("footer"),
                new String[]{"loc", "loc"}, new String[]{"loc", "aloc"});
        this.handleI18nField(jrDto.getLangCode(), reData.getSqlResult("defstkregtlot"),
                new String[]{"loc", "loc"}, new String[]{"loc", "aloc"});
    }

    @Override
    public void adjustData(CawReportDataSet reData) {
        // The parent adjustment runs first, and HTML fields are handled before displayCode is
        // built from the footer descriptions.
        super.adjustData(reData);

        DefstkregJrDto jrDto = (DefstkregJrDto) getReportDto();

        this.handleHtmlField(reData, jrDto);

        gen_displaycode(reData.getSqlResult("footer"), jrDto);

        // footer and defstkregtlot are passed with the defstkregId key name, before the relations
        // and subreports that use these tables.
        gen_lotno_list(reData.getSqlResult("footer"), reData.getSqlResult("defstkregtlot"), "defstkregId", "defstkreg");

        
        // Three-argument calls link on defstkregId itself. Four-argument calls map a local id
        // column to the id, or to hId for proco, of the lookup table. Header locations use mloc
        // and maloc so they stay apart from the footer's loc and aloc.
        reData.setRelationTo("maindefstkreg", "defstkregId", "remdefstkreg");        
        reData.setRelationTo("maindefstkreg", "staffId", "id", "staff");
        reData.setRelationTo("maindefstkreg", "defstkregId", "siguser");
        reData.setRelationTo("maindefstkreg", "defstkregId", "apvuser");
        reData.setRelationTo("maindefstkreg", "cnDeptId", "id", "dept");
        reData.setRelationTo("maindefstkreg", "virDeptId", "id", "virdept");
        reData.setRelationTo("footer", "proId", "id", "pro");
        reData.setRelationTo("footer", "proId", "hId", "proco");
        reData.setRelationTo("footer", "locId", "id", "loc");
        reData.setRelationTo("footer", "alocId", "id", "aloc");
        reData.setRelationTo("footer", "lotNoId", "id", "lotcost");
        reData.setRelationTo("maindefstkreg", "locId", "id", "mloc");
        reData.setRelationTo("maindefstkreg", "alocId", "id", "maloc");
        reData.setRelationTo("defstkregtlot", "lotNoId", "id", "sublotno");
        
        // Footer rows nest under the header by defstkregId and take their product, location and
        // lot lookups with them. Lot rows nest under a footer row by defstkregId plus footerKey,
        // not by the document id alone.
        reData.assignSubReport("maindefstkreg", "footer", new String[]{"pro", "proco", "loc", "aloc", "lotcost"}, "defstkregId");
        reData.assignSubReport("footer", "defstkregtlot", new String[]{"sublotno"}, new String[]{"defstkregId", "footerKey"});
        
        // Column names and message keys pair by position, so both arrays must keep the same length
        // and order.
        reData.setColumnDesc("maindefstkreg",
                new String[]{"defstkregId", "code", "locCode", "locDesc", "alocCode", "alocDesc", "doctypeCode", "doctypeDesc",
                    "virDeptCode", "virDeptDesc"},
                new String[]{"ce01_trdg.defStkRec", "ce01_trdg.defStkRec", "ce01_trdg.dLocCode", "ce01_trdg.dLocDesc",
                    "ce01_trdg.defStkLocCode", "ce01_trdg.defStkLocDesc",
                    "ce01_core.doctypeCode", "ce01_core.doctypeDesc",
                    "ce01_core.virDeptCode", "ce01_core.virDeptDesc"});
        reData.setColumnDesc("footer",
                new String[]{"defstkregId", "proCode", "unitCode", "locCode", "locDesc", "alocCode", "alocDesc"},
                new String[]{"ce01_trdg.defStkRec", "ce01_core.proCode", "ce01_core.unitCode", "ce01_trdg.dLocCode",
                    "ce01_trdg.dLocDesc", "ce01_trdg.defStkLocCode", "ce01_trdg.defStkLocDesc"});
        reData.setColumnDesc("remdefstkreg", "defstkregId", "ce01_trdg.defStkRec");
        reData.setColumnDesc("staff", new String[]{"id", "code", "desc"},
                new String[]{"ce01_core.staff", "ce01_core.staffCode", "ce01_core.staffDesc"});
    }

    @Override
    public void handleFieldRight(CawReportDataSet reData) {
        super.handleFieldRight(reData);

        DefstkregJrDto jrDto = (DefstkregJrDto) getReportDto();

        // Each display column is paired by position with the id column at the same index, so the
        // code and the description of one entity share one id.
        setFieldRight(reData, new String[]{
                    "maindefstkreg.locCode", "maindefstkreg.locDesc",
                    "maindefstkreg.alocCode", "maindefstkreg.alocDesc",
                    "maindefstkreg.doctypeCode", "maindefstkreg.doctypeDesc",
                    "maindefstkreg.virDeptCode", "maindefstkreg.virDeptDesc"},
                new String[]{
                    "maindefstkreg.locId", "maindefstkreg.locId",
                    "maindefstkreg.alocId", "maindefstkreg.alocId",
                    "maindefstkreg.doctypeId", "maindefstkreg.doctypeId",
                    "maindefstkreg.virDeptId", "maindefstkreg.virDeptId"});
        setFieldRight(reData, new String[]{
                    "footer.proCode", "footer.unitCode",
                    "footer.locCode", "footer.locDesc",
                    "footer.alocCode", "footer.alocDesc"},
                new String[]{
                    "footer.proId", "footer.unitId",
                    "footer.locId", "footer.locId",
                    "footer.alocId", "footer.alocId"});
        // Whole lookup tables are tied to the header or footer id column that joins them in
        // adjustData.
        setFieldRight(reData, "staff", "maindefstkreg.staffId");
        setFieldRight(reData, "dept", "maindefstkreg.cnDeptId");
        setFieldRight(reData, "virdept", "maindefstkreg.virDeptId");
        setFieldRight(reData, "pro", "footer.proId");
        setFieldRight(reData, "proco", "footer.proId");
        setFieldRight(reData, "loc", "footer.locId");
        setFieldRight(reData, "aloc", "footer.alocId");
        setFieldRight(reData, "lotcost", "footer.lotNoId");
        setFieldRight(reData, "mloc", "maindefstkreg.locId");
        setFieldRight(reData, "maloc", "maindefstkreg.alocId");

        // These two flags repeat the conditions in gen_displaycode, so they match exactly which
        // descriptions were put into displayCode.
        setFieldRight(reData, "footer.displayCode",
                new String[]{"footer.bDesc", "footer.dDesc"},
                new boolean[]{jrDto.isPrtBDesc(), jrDto.isPrtDDesc() && !jrDto.isPrtTextHtml()});
    }

    @Override
    public CawReportDataSet genIdsData() {
        super.genIdsData();
        DefstkregJrDto jrDto = (DefstkregJrDto) getReportDto();

        // The document ids go into the procedure call as one quoted string argument. The filled
        // data set comes from fillAndAdjustData, not from super.genIdsData.
        String sql = "{CALL prtdefstkreg2('" + jrDto.getMainIdString() + "')}";
        MacQuery query = new MacQuery();
        query.setQuery(sql);

        return this.fillAndAdjustData(query);
    }

    /**
     * Adds displayCode to the footer and fills rows 1 to size with bDesc and dDesc joined by a
     * line break. Each description is used only when its print flag allows it and it is not empty.
     * Example: bDesc "Bolt" and dDesc "M8" give "Bolt\nM8", and an empty bDesc gives "M8".
     */
    protected void gen_displaycode(CawReportSqlTable query, DefstkregJrDto jrDto) {
        query.addField(new SqlTableField("displayCode", String.class));
        // bDesc line breaks go through br2nl, which is told whether the output is rich text.
        boolean styledText = "richText".equals(jrDto.getPrtTextFormat());

        String mydisplay = "", mytemp = "";
        for (int i = 1; i <= query.size();i++) {
            // The text is reset for each row so one line's text never carries into the next.
            mydisplay = "";
            if (jrDto.isPrtBDesc()) {
                mytemp = query.getString(i, "bDesc");
                if (!mytemp.isEmpty()) {
                    mydisplay += (mydisplay.isEmpty() ? "" : "\n") + br2nl(mytemp, styledText);
                }
            }
            // dDesc is left out whenever text is printed as HTML.
            if (jrDto.isPrtDDesc() && !jrDto.isPrtTextHtml()) {
                mytemp = query.getString(i, "dDesc");
                if (!mytemp.isEmpty()) {
                    mydisplay += (mydisplay.isEmpty() ? "" : "\n") + mytemp;
                }
            }
            query.setString(i, "displayCode", mydisplay);
        }
    }
}
