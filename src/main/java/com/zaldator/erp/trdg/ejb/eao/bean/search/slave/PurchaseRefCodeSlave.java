/*
 * Regroups purchase reference-code lookup results and pages them itself. beforeDatalookup saves
 * the requested startRow and endRow as named params and widens the query to every row.
 * afterDatalookup can then group the full result by refCode, and also by proId for
 * "purchaseRefCode", count the groups as the total, and copy only the requested slice of groups.
 * The two hooks must run as a pair on the same StParameter, because the saved range lives only in
 * its params.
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

@Stateless(name = "ce01_trdg/PurchaseRefCodeSlave")
@Local(SearchSlave.class)
public class PurchaseRefCodeSlave extends SearchSlaveAdapter {
    @Override
    public void afterDatalookup(SearchResult result, StParameter param) {
        String stSearch = param.getStSearch();
        // Other names return untouched, but beforeDatalookup adds proId to any name starting with
        // purchaseRefCode, so other such names get the field and no grouping.
        if (!MacUtil.isIn(stSearch, new String[] { "purchaseRefCode", "purchaseRefCode1" })) {
            return;
        }

        SqlTable retTable = result.getResultTable();
        if (retTable != null) {

            SqlTable sqlTable = retTable.genEmptyTable();
            int totalRow = 0;
            List<String> extraFields = new ArrayList<>();
            for (String extraField : param.getExtraFields()) {
                extraFields.add(extraField);
            }

            List<String> groupFields = new ArrayList<>();
            groupFields.add("refCode");
            // Only "purchaseRefCode" also splits by product; "purchaseRefCode1" yields one row per
            // reference code.
            if (stSearch.equals("purchaseRefCode")) {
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
                    for (String groupField : this.groupFields) {
                        result.setValue(row, groupField, src.getValue(srcRow, groupField));
                    }

                    // fill the remaining fields that are still empty
                    for (String fieldName : src.getFieldsName()) {
                        if (this.groupFields.contains(fieldName)
                            || !StringLib.isEmpty(result.getValueStr(row, fieldName))) {
                            continue;
                        }

                        result.setValue(row, fieldName, src.getValue(srcRow, fieldName));
                    }
                }
            };
            select.setGroupFields(groupFields);
            SqlTable data = select.action();

            // page the grouped rows with the originally requested range
            totalRow = data.size();
            // A stored start below 1 is raised to 1, so copying begins at the first grouped row.
            int startRow = Math.max(1, ConvertLib.toInteger(param.getParams().get("startRow")));
            int endRow = ConvertLib.toInteger(param.getParams().get("endRow"));
            // Paging uses the range saved by beforeDatalookup. endRow is clamped to the grouped
            // size and the loop is inclusive: with start 1, end 20 and 12 grouped rows, rows 1..12
            // are copied.
            // an end of 0 asks for all the rows (StParameter), as a service's lookup does
            endRow = endRow <= 0 || endRow > data.size() ? data.size() : endRow;
            for (int i = startRow; i <= endRow; i++) {
                // id is set to the row number copyRow returns in the page table, so ids restart
                // within each page.
                int j = SqlTableLib.copyRow(i, data, sqlTable);
                sqlTable.setValue(j, "id", j);
            }

            result.setResultTable(sqlTable);
            // The total is the grouped count, not the raw row count, so the pager counts groups.
            result.setTotalRows(totalRow);
        } else {
            // A null result becomes an empty table with total 0, so callers get a table either
            // way.
            retTable = new SqlTable();
            result.setResultTable(retTable);
            result.setTotalRows(0);
        }
    }

    @Override
    public void beforeDatalookup(StParameter param) {
        String stSearch = param.getStSearch();
        if (stSearch.startsWith("purchaseRefCode")) {
            param.addExtraField("proId");
        }

        // keep the requested range and fetch all rows; paging is done after grouping
        param.addParam("startRow", param.getStartRow());
        param.addParam("endRow", param.getEndRow());
        param.setStartRow(1);
        param.setEndRow(0);
    }
}
