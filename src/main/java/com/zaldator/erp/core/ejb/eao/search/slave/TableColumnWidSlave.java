/*
 * Builds a lookup that lists the columns of the data dictionary table named by the "tableName"
 * parameter. afterDatalookup keeps the columns that are listed in "colRange", are not already in
 * "existCol", are not built in and are not code, desc or beId. They must also match the quick
 * search on their name or message text. It sorts them by the first format sort, copies the
 * requested page into a fresh lookup table and reports the kept count as the total. Without a
 * table name, a known table or a colRange, the result is an empty table with a total of 0.
 */
package com.zaldator.erp.core.ejb.eao.search.slave;

import com.alibaba.fastjson.JSONArray;
import com.zaldator.core.ejb.eao.bean.search.SearchSlave;
import com.zaldator.core.ejb.eao.bean.search.SearchSlaveAdapter;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.search.Format;
import com.zaldator.core.share.meta.search.FormatSort;
import com.zaldator.core.share.meta.search.SearchResult;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless(
        name = "ce01_core/TableColumnWidSlave"
)
@Local({SearchSlave.class})
public class TableColumnWidSlave extends SearchSlaveAdapter {
    public TableColumnWidSlave() {
    }

    public void afterDatalookup(SearchResult result, StParameter param) {
        SqlTable sqlTable = StLookupLib.createEmptyLookupTable();
        int totalRow = 0;
        // Parameters come from a map and are cast on read, so tableName must be a String, and
        // existCol and colRange must be fastjson JSONArrays.
        String tableName = (String)param.getParams().get("tableName");
        Pattern p = null;
        String quickSearchStr = param.getQuickSearchStr();
        if (!StringLib.isEmpty(quickSearchStr)) {
            p = StringLib.getSearchPattern(quickSearchStr, true);
        }

        Map<String, Long> idMap = new HashMap();
        // Ids start at 2, because the counter is raised before its first use.
        long myId = 1L;
        FormatSort sortCol = null;
        Format format = param.getFormat();
        if (format != null) {
            List<FormatSort> sortCols = format.getSorts();
            if (sortCols != null && !sortCols.isEmpty()) {
                // Only the first format sort is honoured.
                sortCol = sortCols.get(0);
            }
        }

        if (StringLib.isNotEmpty(tableName)) {
            JSONArray colSet = (JSONArray)param.getParams().get("existCol");
            JSONArray colRange = (JSONArray)param.getParams().get("colRange");
            DdTable ddTable = CawGlobal.getDDTable(tableName);
            if (ddTable != null && colRange != null) {
                List<DdColumn> colList = new ArrayList();
                Iterator<Map.Entry<String, DdColumn>> entryIterator = ddTable.getColumn().entrySet().iterator();

                DdColumn col;
                // The nested do-while loops skip null columns, then columns outside colRange or
                // already in existCol; only the labelled break leaves the loop.
                columnLoop:
                while(true) {
                    String colName;
                    do {
                        do {
                            do {
                                if (!entryIterator.hasNext()) {
                                    break columnLoop;
                                }

                                Map.Entry<String, DdColumn> entry = entryIterator.next();
                                colName = entry.getKey();
                                col = entry.getValue();
                            } while(col == null);

                            // Each non-null column gets an id before the range, existCol and other
                            // filters run, so ids follow the column map's order and do not depend
                            // on which columns survive: with columns a, b, c in that order and
                            // only c kept, c's row has id 4.
                            ++myId;
                            idMap.put(col.getName(), myId);
                        } while(!colRange.contains(colName));
                    } while(colSet != null && colSet.contains(colName));

                    // Built-in columns and code, desc and beId are never offered, whatever
                    // colRange holds.
                    if (!col.isBuildin() && !"code".equals(colName) && !"desc".equals(colName) && !"beId".equals(colName)) {
                        if (p == null || StringLib.isContainValue(p, new String[]{col.getName()}) || StringLib.isContainValue(p, new String[]{CawGlobal.getMess(col.getMess())})) {
                            colList.add(col);
                        }
                    }
                }

                if (sortCol != null) {
                    String sortName = sortCol.getColName();
                    final boolean asc = sortCol.isAscending();
                    colList.sort(new Comparator<DdColumn>() {
                        public int compare(DdColumn col1, DdColumn col2) {
                            // Sorting by code compares column names and sorting by desc compares
                            // message texts; any other sort column makes every pair compare equal,
                            // and because List.sort is stable the map order then stays.
                            if ("code".equals(sortName)) {
                                if (asc) {
                                    return col1.getName().compareTo(col2.getName());
                                }

                                return col2.getName().compareTo(col1.getName());
                            } else if ("desc".equals(sortName)) {
                                if (asc) {
                                    return CawGlobal.getMess(col1.getMess()).compareTo(CawGlobal.getMess(col2.getMess()));
                                }

                                return CawGlobal.getMess(col2.getMess()).compareTo(CawGlobal.getMess(col1.getMess()));
                            } else {
                                return 0;
                            }
                        }
                    });
                }

                // The page comes back 1-based and inclusive, so the loop below reads indexes start
                // - 1 to end - 1: rows 1 to 7 read indexes 0 to 6.
                int[] rowLimit = StLookupLib.getStartEndRow(param, colList.size());

                for(int i = rowLimit[0] - 1; i < rowLimit[1]; ++i) {
                    col = colList.get(i);
                    int rec = sqlTable.addRow();
                    sqlTable.setLong(rec, "id", idMap.get(col.getName()));
                    sqlTable.setLong(rec, "st_id", idMap.get(col.getName()));
                    sqlTable.setString(rec, "code", col.getName());
                    sqlTable.setString(rec, "st_code", col.getName());
                    sqlTable.setString(rec, "desc", CawGlobal.getMess(col.getMess()));
                    sqlTable.setString(rec, "st_desc", CawGlobal.getMess(col.getMess()));
                }

                // The total counts every kept column, not only the rows on this page.
                totalRow = colList.size();
            }
        }

        result.setResultTable(sqlTable);
        result.setTotalRows(totalRow);
    }
}
