/*
 * Builds the data for the purchase request print report. genIdsData calls the prtPrqPr stored
 * procedure with the selected header ids and hands the query to fillAndAdjustData. The framework
 * hooks then name the result sets, add translated and derived columns, link the sets and nest them
 * as sub-reports, and limit derived fields by the user's rights. Each hook casts the report DTO to
 * PrqPrJrDto, and its print flags decide which descriptions appear in displayCode.
 */
package com.zaldator.erp.prq.ireport.provider.prqpr;

import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.data.ireport.CawReportSqlTable;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.pattern.OptionItem;
import com.zaldator.core.share.meta.pattern.OptionsPattern;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.util.MacReportUtil;
import com.zaldator.erp.prq.share.data.ireport.prqpr.PrqPrJrDto;
import com.zaldator.erp.trdg.ireport.TradeModuleProvider;
import com.zaldator.erp.trdg.share.data.ireport.TradeJRDataSoruceUtil;

import java.util.HashMap;

@SuppressWarnings("unused")
public class PrqPrProvider extends TradeModuleProvider {

    @Override
    public void initReportStru(CawReportDataSet reData) {
        reData.setQuery(0);
        int i = -1;
        // Each call takes the index returned by the previous one, starting from -1, so these calls
        // stay in this sequence; the alias names given here are the keys that the other hooks use
        // to fetch result sets.
        i = MacReportUtil.setAlias(reData, i, "main", "prqmainpr");
        i = MacReportUtil.setAlias(reData, i, "rem", "prqrempr");
        i = MacReportUtil.setAlias(reData, i, "foot", "prqprt");
        i = MacReportUtil.setAlias(reData, i, "subt", "prqprdemandt");
        i = MacReportUtil.setAlias(reData, i, "staff", "staff");
        i = MacReportUtil.setAlias(reData, i, "ratio", "price");
        i = MacReportUtil.setAlias(reData, i, "siguser", "user");
        // siguser and apvuser both read the user table under separate aliases.
        i = MacReportUtil.setAlias(reData, i, "apvuser", "user");
        i = MacReportUtil.setAlias(reData, i, "dept", "dept");
        i = MacReportUtil.setAlias(reData, i, "virdept", "virdept");
        i = MacReportUtil.setAlias(reData, i, "pro", "pro");
        i = MacReportUtil.setAlias(reData, i, "proco", "proco");
        i = MacReportUtil.setAlias(reData, i, "ven", "ven");
    }

    @Override
    public void handleI18nField(CawReportDataSet reData) {
        super.handleI18nField(reData);
        PrqPrJrDto jrDto = (PrqPrJrDto) getReportDto();
        // The two arrays are paired by position, so flowtype maps to flowType, dept to cnDept, and
        // so on.
        handleI18nField(jrDto.getLangCode(), reData.getSqlResult("main"),
                new String[]{"flowtype", "dept", "doctype", "virdept"},
                new String[]{"flowType", "cnDept", "doctype", "virDept"});
        handleI18nField(jrDto.getLangCode(), reData.getSqlResult("foot"), new String[]{"ven"}, new String[]{"ven"});
    }

    /**
     * First converts HTML text and builds displayCode on the footer rows, then totals the
     * quantities, fills the extra columns on the demand rows, and only after that links and nests
     * the result sets.
     */
    @Override
    public void adjustData(CawReportDataSet reData) {
        PrqPrJrDto jrDto = (PrqPrJrDto) getReportDto();
        // handle Html field
        handleHtmlField(reData, jrDto);
        // build display
        gen_displaycode(reData.getSqlResult("foot"), jrDto);
        // calc tran total qty
        TradeJRDataSoruceUtil.calc_tran_ttl_qty(reData.getSqlResult("foot"), reData.getSqlResult("main"), reData.getSqlResult("ratio"), jrDto.isPrtTTLQty(), jrDto.getPrtUnitType(), "prId");

        // Builds a value-to-label map from the bsflow_allModule option pattern, used below to show
        // a readable source type.
        HashMap<String, String> typeMap = new HashMap<>();
        OptionsPattern pattern = (OptionsPattern) CawGlobal.getPattern("bsflow_allModule");
        for (OptionItem item : pattern.getItems()) {
            typeMap.put(item.getValue(), item.getLabel());
        }

        CawReportSqlTable subt = reData.getSqlResult("subt");
        subt.addField(new SqlTableField("prqResultCode", String.class));
        subt.addField(new SqlTableField("sourceTypeMess", String.class));
        subt.addField(new SqlTableField("sourceCode", String.class));
        // For each demand row, fills a source code, a source-type label and a result code.
        for (int i = 1; i <= subt.size(); i++) {
            long sourceId = subt.getLong(i, "sourceId");
            String sourceType = subt.getString(i, "sourceType");
            StLookupDto dto = StLookupLib.getDto(sourceType, sourceId);
            // A code is written only when the lookup has a non-empty description, so the cell
            // stays unset when the description is blank.
            if (dto != null && !StringLib.isEmpty(dto.getDesc())) {
                subt.setValue(i, "sourceCode", dto.getCode());
            }
            // If the type has no label in the pattern, the raw type value is shown; for example, a
            // type missing from the options prints as itself.
            if (typeMap.containsKey(sourceType)) {
                subt.setValue(i, "sourceTypeMess", typeMap.get(sourceType));
            } else {
                subt.setValue(i, "sourceTypeMess", sourceType);
            }
            dto = StLookupLib.getDto("prqResult", subt.getLong(i, "prqResultId"));
            if (dto != null && !StringLib.isEmpty(dto.getDesc())) {
                subt.setValue(i, "prqResultCode", dto.getCode());
            }
        }

        // The three-argument form links the main set by prId, and the four-argument form matches a
        // main-set column such as staffId against a named column such as id in the target set.
        reData.setRelationTo("main", "prId", "rem");
        reData.setRelationTo("main", "staffId", "id", "staff");
        reData.setRelationTo("main", "prId", "siguser");
        reData.setRelationTo("main", "prId", "apvuser");
        reData.setRelationTo("main", "cnDeptId", "id", "dept");
        reData.setRelationTo("main", "virDeptId", "id", "virdept");
        reData.setRelationTo("foot", "proId", "id", "pro");
        reData.setRelationTo("foot", "proId", "hId", "proco");
        reData.setRelationTo("foot", "venId", "id", "ven");

        // Footer rows nest under main by prId together with their product, product and vendor
        // sets, and demand rows nest under footer rows by both prId and footerKey.
        reData.assignSubReport("main", "foot", new String[]{"pro", "proco", "ven"}, "prId");
        reData.assignSubReport("foot", "subt", null, new String[]{"prId", "footerKey"});

        // Each column name is paired by position with the message key used as its caption.
        reData.setColumnDesc("main", new String[]{
                        "flowTypeCode", "flowTypeDesc", "cnDeptCode", "cnDeptDesc",
                        "doctypeCode", "doctypeDesc", "virDeptCode", "virDeptDesc"},
                new String[]{
                        "ce01_core.flowTypeCode", "ce01_core.flowTypeDesc", "ce01_core.cnDeptCode",
                        "ce01_core.cnDeptDesc", "ce01_core.doctypeCode", "ce01_core.doctypeDesc",
                        "ce01_core.virDeptCode", "ce01_core.virDeptDesc"});
        // venCode and venDesc both use the ce01_core.ven caption.
        reData.setColumnDesc("foot", new String[]{
                        "pproCode", "proCode", "unitCode", "venCode", "venDesc"},
                new String[]{
                        "ce01_prq.demandProId", "ce01_core.proCode",
                        "ce01_core.unitCode", "ce01_core.ven", "ce01_core.ven"});
        reData.setColumnDesc("subt", new String[]{
                        "pproCode", "proCode", "unitCode"},
                new String[]{
                        "ce01_prq.demandProId", "ce01_core.proCode", "ce01_core.unitCode"});
        reData.setColumnDesc("staff", new String[]{
                        "id", "code", "desc"},
                new String[]{
                        "ce01_core.staff", "ce01_core.staffCode", "ce01_core.staffDesc"});
    }

    @Override
    public void handleFieldRight(CawReportDataSet reData) {
        super.handleFieldRight(reData);
        PrqPrJrDto jrDto = (PrqPrJrDto) getReportDto();
        // Each derived column in the first array is shown according to the right on the source
        // field at the same position in the second array.
        setFieldRight(reData, new String[]{
                        "main.flowTypeCode", "main.flowTypeDesc", "main.cnDeptCode", "main.cnDeptDesc",
                        "main.doctypeCode", "main.doctypeDesc", "main.virDeptCode", "main.virDeptDesc",
                        "main.ttlTranQty", "main.ttlTranUnit"},
                new String[]{
                        "main.flowTypeId", "main.flowTypeId", "main.cnDeptId", "main.cnDeptId",
                        "main.doctypeId", "main.doctypeId", "main.virDeptId", "main.virDeptId",
                        "foot.qty", "foot.unitId"});
        setFieldRight(reData, new String[]{
                        "foot.pproCode", "foot.proCode", "foot.unitCode", "foot.venCode", "foot.venDesc"},
                new String[]{
                        "foot.pproId", "foot.proId", "foot.unitId", "foot.venId", "foot.venId"});
        setFieldRight(reData, new String[]{
                        "subt.pproCode", "subt.proCode", "subt.unitCode"},
                new String[]{
                        "subt.pproId", "subt.proId", "subt.unitId"});
        setFieldRight(reData, "staff", "main.staffId");
        setFieldRight(reData, "dept", "main.cnDeptId");
        setFieldRight(reData, "virdept", "main.virDeptId");
        setFieldRight(reData, "pro", "foot.proId");
        setFieldRight(reData, "proco", "foot.proId");
        setFieldRight(reData, "ven", "foot.venId");
        // The flags used here are the same ones gen_displaycode uses, so bDesc and dDesc are shown
        // on the same terms under which they were added to displayCode.
        setFieldRight(reData, "foot.displayCode", new String[]{"foot.bDesc", "foot.dDesc"}, new boolean[]{jrDto.isPrtBDesc(), jrDto.isPrtDDesc() && !jrDto.isPrtTextHtml()});
    }

    @Override
    public CawReportDataSet genIdsData() {
        super.genIdsData();
        PrqPrJrDto jrDto = (PrqPrJrDto) getReportDto();

        // The id string is embedded as a quoted SQL literal; quoteLiteral doubles quotes and
        // backslashes, so a'b becomes a''b.
        String sql = "{CALL prtPrqPr('" + quoteLiteral(jrDto.getMainIdString()) + "')}";
        MacQuery query = new MacQuery();
        query.setQuery(sql);
        return fillAndAdjustData(query);
    }

    /**
     * A null value returns null, which string concatenation then writes as the text null.
     */
    private static String quoteLiteral(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Adds displayCode to each footer row, joining bDesc (converted by br2nl) and dDesc with line
     * breaks according to the print flags.
     */
    protected void gen_displaycode(CawReportSqlTable query, PrqPrJrDto jrDto) {
        query.addField(new SqlTableField("displayCode", String.class));
        // Only bDesc is passed through br2nl, and this flag is true only for the "richText"
        // format.
        boolean styledText = "richText".equals(jrDto.getPrtTextFormat());
        String mydisplay = "";
        String mytemp = "";
        for (int i = 1; i <= query.size(); i++) {
            // Reset on every row so that text from the previous row does not carry over.
            mydisplay = "";
            if (jrDto.isPrtBDesc()) {
                mytemp = query.getString(i, "bDesc");
                if (!mytemp.isEmpty()) {
                    mydisplay += (mydisplay.isEmpty() ? "" : "\n") + br2nl(mytemp, styledText);
                }
            }
            // dDesc is skipped when HTML text printing is on. Example: with bDesc "A", dDesc "B"
            // and both flags set, displayCode becomes the converted "A", a newline, then "B".
            if (jrDto.isPrtDDesc() && !jrDto.isPrtTextHtml()) {
                mytemp = query.getString(i, "dDesc");
                if (!mytemp.isEmpty()) {
                    mydisplay += (mydisplay.isEmpty() ? "" : "\n") + mytemp;
                }
            }
            query.setValue(i, "displayCode", mydisplay);
        }
    }
}
