/*
 * Filters and enriches the rows of the trdg_columnList search. Before the lookup it asks for the
 * table, column and message fields. Afterwards it rebuilds the result from the data dictionary
 * entries held in the ddCache. Each row that survives gets its table and column message codes
 * resolved to text, plus a combined code. The rebuilt table then replaces the original in the
 * result, along with its row count. Other search names pass through both hooks unchanged.
 */
package com.zaldator.erp.trdg.ejb.eao.bean.search.slave;

import com.zaldator.core.ejb.eao.bean.search.SearchSlave;
import com.zaldator.core.ejb.eao.bean.search.SearchSlaveAdapter;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.search.SearchResult;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;

import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless(name = "ce01_trdg/ColumnSearchSlave")
@Local(SearchSlave.class)
public class ColumnSearchSlave extends SearchSlaveAdapter{

    @Override
    public void afterDatalookup(SearchResult result, StParameter param) {
        if (param.getStSearch().equals("trdg_columnList")) {
            SqlTable myTable = result.getResultTable();
            // Starts from an empty table shaped like the lookup result, then adds the code column
            // that is filled below.
            SqlTable retTable = myTable.genEmptyTable();
            retTable.addField(new SqlTableField("code", String.class));

            DdTable table;
            // Rows are read from 1 up to size inclusive. A row is dropped when its table is not in
            // the cache, the table has no column map, or the map lacks the named column.
            for (int rec=1; rec<=myTable.size(); rec++) {
                table = (DdTable) CawCache.getObject("ddCache", myTable.getString(rec, "tableName"));
                // keep only columns known to the data dictionary and not flagged to skip frozen configuration
                if (table != null && table.getColumn() != null && table.getColumn().get(myTable.getString(rec, "columnName")) != null &&
                        !ConvertLib.toBoolean(table.getColumn().get(myTable.getString(rec, "columnName")).getParam("skipFrozenConf"))) {
                    retTable.addRow();
                    // The id is the new row's own position, so ids run 1, 2, 3 with no gaps even
                    // when source rows are skipped.
                    retTable.setValue(retTable.size(), "id", retTable.size());
                    retTable.setValue(retTable.size(), "tableName", myTable.getString(rec, "tableName"));
                    retTable.setValue(retTable.size(), "columnName", myTable.getString(rec, "columnName"));
                    retTable.setValue(retTable.size(), "tableMessCode", table.getMess());
                    retTable.setValue(retTable.size(), "tableMess", CawGlobal.getMess(retTable.getString(retTable.size(), "tableMessCode")));
                    retTable.setValue(retTable.size(), "messCode", table.getColumn().get(retTable.getString(retTable.size(), "columnName")).getMess());
                    retTable.setValue(retTable.size(), "mess", CawGlobal.getMess(retTable.getString(retTable.size(), "messCode")));
                    // For example, a table message Order and a column message Qty give the code
                    // Order-Qty.
                    retTable.setValue(retTable.size(), "code", retTable.getValueStr(retTable.size(), "tableMess") + "-" + retTable.getValueStr(retTable.size(), "mess"));
                }
            }
            result.setResultTable(retTable);
            // The total is the filtered count, not the number of rows the lookup found.
            result.setTotalRows(retTable.size());
        }
    }

    @Override
    public void beforeDatalookup(StParameter param) {
        final String searchName = param.getStSearch();
        if (searchName.equals("trdg_columnList")) {
            param.addExtraField("tableName");
            param.addExtraField("columnName");
            param.addExtraField("tableMessCode");
            param.addExtraField("tableMess");
            param.addExtraField("messCode");
            param.addExtraField("code");
        }
    }
}
