/*
 * Collapses the rows of the sales reference-code lookups into one row per reference code, or per
 * reference code and product, and pages the grouped rows itself. beforeDatalookup runs first. It
 * moves the requested page bounds into named params and widens the lookup to every row.
 * afterDatalookup can then group the whole result and cut the page from the groups.
 */
package com.zaldator.erp.trdg.ejb.eao.bean.search.slave;

import com.zaldator.core.ejb.eao.bean.search.SearchSlave;
import com.zaldator.core.ejb.eao.bean.search.SearchSlaveAdapter;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableGroupSelectAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.SearchResult;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.ArrayList;
import java.util.List;

import javax.ejb.Local;
import javax.ejb.Stateless;

@Local(SearchSlave.class)
@Stateless(name = "ce01_trdg/SalesRefCodeSlave")
public class SalesRefCodeSlave extends SearchSlaveAdapter {
    @Override
    public void afterDatalookup(SearchResult result, StParameter param) {
        String stSearch = param.getStSearch();
        if (!MacUtil.isIn(stSearch, new String[]{"salesRefCode", "salesRefCode1"})) {
            return;
        }
        SqlTable retTable = result.getResultTable();
        if (null != retTable) {
            SqlTable sqlTable = retTable.genEmptyTable();
            int totalRow = 0;
            List<String> extraFields = new ArrayList<>();
            for (String extraField : param.getExtraFields()) {
                extraFields.add(extraField);
            }
            List<String> groupFields = new ArrayList<>();
            // refCode always groups; salesRefCode also splits by proId, while salesRefCode1 keeps
            // one row per code.
            groupFields.add("refCode");
            if (stSearch.equals("salesRefCode")) {
                groupFields.add("proId");
            }
            TableGroupSelectAdapter select = new TableGroupSelectAdapter(retTable) {
                @Override
                public void adjustResultStru(SqlTable result) {
                    for (SqlTableField field : src.getFields()) {
                        result.addField(field);
                    }
                }

                @Override
                public void groupReuslt(SqlTable result, int row) {
                    for (String groupField : groupFields) {
                        result.setValue(row, groupField, src.getValue(srcRow, groupField));
                    }
                    for (String fieldName : src.getFieldsName()) {
                        if (groupFields.contains(fieldName)) {
                            continue;
                        }
                        if (StringLib.isEmpty(result.getValueStr(row, fieldName))) {
                            result.setValue(row, fieldName, src.getValue(srcRow, fieldName));
                        }
                    }
                }
            };
            select.setGroupFields(groupFields);
            SqlTable data = select.action();
            totalRow = data.size();
            // Bounds come from the params saved in beforeDatalookup; a start of 0 or less becomes
            // 1.
            int startRow = Math.max(1, ConvertLib.toInteger(param.getParams().get("startRow")));
            int endRow = ConvertLib.toInteger(param.getParams().get("endRow"));
            // Clamp the end to the grouped size, e.g. endRow 50 on 12 groups copies rows
            // startRow..12; the loop is inclusive and 1-based.
            // an end of 0 asks for all the rows (StParameter), as a service's lookup does
            endRow = endRow <= 0 || endRow > data.size() ? data.size() : endRow;
            for (int i = startRow; i <= endRow; i++) {
                // j is the row index copyRow returns for sqlTable, so ids follow the page table's
                // own order, not the group's position in the full result.
                int j = SqlTableLib.copyRow(i, data, sqlTable);
                sqlTable.setValue(j, "id", j);
            }
            result.setResultTable(sqlTable);
            result.setTotalRows(totalRow);
        } else {
            // With no result table, an empty table and a total of 0 are returned.
            retTable = new SqlTable();
            result.setResultTable(retTable);
            result.setTotalRows(0);
        }
    }

    @Override
    public void beforeDatalookup(StParameter param) {
        String stSearch = param.getStSearch();
        // startsWith also covers salesRefCode1, so proId is loaded for grouping in both searches.
        if (stSearch.startsWith("salesRefCode")) {
            param.addExtraField("proId");
        }
        // These four steps run for every search name. The caller's page is kept under startRow and
        // endRow, then the lookup is set to rows 1 through 0, which asks for all rows, so grouping
        // sees every row.
        param.addParam("startRow", param.getStartRow());
        param.addParam("endRow", param.getEndRow());
        param.setStartRow(1);
        param.setEndRow(0);
    }
}
