/*
 * Builds the data set for the prospect label report. genIdsData calls the get_prospectlabel
 * procedure and hands the query to fillAndAdjustData. adjustData rebuilds the "query" table from
 * the DTO's prospect list and numbers each appended row with a label code and side.
 */
package com.zaldator.erp.crm.ireport.provider.prospectlabel;

import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.data.ireport.CawReportSqlTable;
import com.zaldator.erp.core.ejb.ireport.MacModuleProvider;
import com.zaldator.erp.core.share.util.MacReportUtil;
import com.zaldator.erp.crm.share.data.ireport.prospectlabel.ProspectLabelJrDto;

public class ProspectLabelProvider extends MacModuleProvider {
    @Override
    public void initReportStru(CawReportDataSet reData) {
        // Result 0 is aliased as "query", which is the name adjustData later reads back with
        // getSqlResult.
        reData.setQuery(0);

        int i = -1;
        i = MacReportUtil.setAlias(reData, i, "query", "prospect");
    }

    @Override
    public void adjustData(CawReportDataSet reData) {
        ProspectLabelJrDto jrDto = (ProspectLabelJrDto) getReportDto();
        SqlTable prospectList = jrDto.getProspectList();
        CawReportSqlTable query = reData.getSqlResult("query");

        // Copies any prospect-list column that the query result lacks, so appended rows can hold
        // every list value.
        for (SqlTableField field : prospectList.getFields()) {
            if (!query.isFieldExist(field.getName())) {
                query.addField(field.getCopy());
            }
        }

        query.addField(new SqlTableField("code", Integer.class));
        query.addField(new SqlTableField("side", Integer.class));

        // condition reads the select flag of the prospect-list row at incRow. manualAppend then
        // numbers the query row at srcRow.
        ITableAppend footerAppend = new TableAppendAuto(query, prospectList) {
            @Override
            public boolean condition() {
                return prospectList.getBoolean(incRow, "select");
            }

            @Override
            public void manualAppend() {
                // For "label", two rows share each code. Rows 1 and 2 get code 1 with sides 0 and
                // 1, and row 3 gets code 2 with side 0.
                if (jrDto.getLabelType().equals("label")) {
                    query.setValue(srcRow, "code", (srcRow + 1) / 2 + "");
                    query.setValue(srcRow, "side", (srcRow + 1) % 2);
                }
                else {
                    // Any other label type gives each row its own code equal to its row number,
                    // always with side 0.
                    query.setValue(srcRow, "code", srcRow + "");
                    query.setValue(srcRow, "side", 0);
                }
            }
        };
        footerAppend.action();
    }

    @Override
    public CawReportDataSet genIdsData() {
        super.genIdsData();

        MacQuery query = new MacQuery();
        // The procedure is called with three empty string arguments.
        query.setQuery("CALL get_prospectlabel('','','')");

        return fillAndAdjustData(query);
    }
}
