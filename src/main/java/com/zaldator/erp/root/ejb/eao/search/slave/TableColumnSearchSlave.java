/*
 * Serves the "rootColumnList" search as a list of table columns with translated labels.
 * beforeDatalookup adds the extra fields the rows need and moves the quick-search text into a
 * named parameter. afterDatalookup then builds a new table from the looked-up rows and keeps only
 * columns known to the "ddCache" data dictionary; when quick-search text was given, it also
 * requires that the table or column label contain that text. It then replaces the result table and
 * its total row count. The two methods share state through the StParameter passed to both.
 */
package com.zaldator.erp.root.ejb.eao.search.slave;

import com.zaldator.core.ejb.eao.bean.search.SearchSlave;
import com.zaldator.core.ejb.eao.bean.search.SearchSlaveAdapter;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.search.SearchResult;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;

import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless(name = "ce01_root/TableColumnSearchSlave")
@Local(SearchSlave.class)
public class TableColumnSearchSlave extends SearchSlaveAdapter {

    @Override
    public void afterDatalookup(SearchResult result, StParameter param) {
        String searchName = param.getStSearch();
        if (searchName.equals("rootColumnList")) {
            SqlTable myTable = result.getResultTable();
            // The new table takes the shape of the lookup table and adds "code" and "st_desc",
            // which hold the dotted table.column key and the column label for display.
            SqlTable retTable = myTable.genEmptyTable();
            retTable.addField(new SqlTableField("code", String.class));
            retTable.addField(new SqlTableField("st_desc", String.class));
            // Starts from the lookup's total and drops by one for each row left out below; for
            // example, a total of 10 with 3 unknown or unmatched columns gives 7.
            int ttlCount = result.getTotalRows();
            // New ids continue after the caller-supplied "maxId": with maxId 40 the first kept row
            // gets 41 and the next gets 42.
            long maxId = ConvertLib.toLong(param.getParams().get("maxId"));
            // The text is upper-cased here and compared with upper-cased labels below, so matching
            // ignores case.
            String quickSearchStr = ConvertLib.toString(param.getParams().get("quickSearchStr")).toUpperCase();
            for (int rec = 1; rec <= myTable.size(); rec++) {
                DdTable table = (DdTable) CawCache.getObject("ddCache", myTable.getString(rec, "tableName"));
                if (table != null && table.getColumn() != null
                        && table.getColumn().get(myTable.getString(rec, "columnName")) != null) {
                    String tableMessCode = table.getMess();
                    String tableMess = CawGlobal.getMess(tableMessCode);
                    String messCode = table.getColumn().get(myTable.getString(rec, "columnName")).getMess();
                    String mess = CawGlobal.getMess(messCode);
                    // With no quick-search text, every known column is kept; with text, a row is
                    // kept when either the table label or the column label contains it.
                    boolean filterd = true;
                    if (!quickSearchStr.isEmpty()) {
                        filterd = false;
                        if (tableMess.toUpperCase().contains(quickSearchStr)) {
                            filterd = true;
                        }
                        if (mess.toUpperCase().contains(quickSearchStr)) {
                            filterd = true;
                        }
                    }
                    if (filterd) {
                        maxId++;
                        // Each setValue below addresses the row at index retTable.size(), which is
                        // the row just added.
                        retTable.addRow();
                        retTable.setValue(retTable.size(), "id", maxId);
                        retTable.setValue(retTable.size(), "st_id", maxId);
                        retTable.setValue(retTable.size(), "tableName", myTable.getString(rec, "tableName"));
                        retTable.setValue(retTable.size(), "columnName", myTable.getString(rec, "columnName"));
                        retTable.setValue(retTable.size(), "tableMessCode", tableMessCode);
                        retTable.setValue(retTable.size(), "tableMess", tableMess);
                        retTable.setValue(retTable.size(), "messCode", messCode);
                        retTable.setValue(retTable.size(), "mess", mess);
                        // st_desc and st_code are copied from the mess and code values already
                        // written, so these lines must stay after those writes.
                        retTable.setValue(retTable.size(), "st_desc", retTable.getValue(retTable.size(), "mess"));
                        retTable.setValue(retTable.size(), "code",
                                retTable.getValueStr(retTable.size(), "tableName") + "."
                                        + retTable.getValueStr(retTable.size(), "columnName"));
                        retTable.setValue(retTable.size(), "st_code", retTable.getValue(retTable.size(), "code"));
                    } else {
                        ttlCount--;
                    }
                } else {
                    ttlCount--;
                }
            }
            // Replacing the whole table discards any lookup rows that were not copied above.
            result.setResultTable(retTable);
            result.setTotalRows(ttlCount);
        }
    }

    @Override
    public void beforeDatalookup(StParameter param) {
        if (param.getStSearch().equals("rootColumnList")) {
            // These fields make the lookup return the columns that afterDatalookup reads and
            // copies into its new table.
            param.addExtraField("tableName");
            param.addExtraField("columnName");
            param.addExtraField("tableSchema");
            param.addExtraField("dataType");
            param.addExtraField("tableMessCode");
            param.addExtraField("tableMess");
            param.addExtraField("messCode");
            param.addExtraField("mess");
            param.addExtraField("id");
            String quickSearchStr = ConvertLib.toString(param.getQuickSearchStr());
            // The text is cleared from the standard quick search and carried as the
            // "quickSearchStr" parameter, so afterDatalookup can match it against translated
            // labels instead of raw stored values.
            if (!quickSearchStr.isEmpty()) {
                param.setQuickSearchStr("");
                param.addParam("quickSearchStr", quickSearchStr);
            }
        }
    }
}
