/*
 * Post-processes the result tables of the tableList, columnList and trdg_columnList searches,
 * filling in caption codes and captions from data-dictionary entries held in the ddCache cache.
 * beforeDatalookup runs first and asks the lookup for the extra columns that afterDatalookup later
 * reads or fills. Both methods branch on the same search names, so a new name has to be added to
 * both. Searches with any other name pass through untouched.
 */
package com.zaldator.erp.core.ejb.eao.search.slave;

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

@Stateless(name = "ce01_core/TableSearchSlave")
@Local(SearchSlave.class)
public class TableSearchSlave extends SearchSlaveAdapter {

  @Override
  public void afterDatalookup(SearchResult result, StParameter param) {
    String searchName = param.getStSearch();
    if (searchName.equals("tableList")) {
      SqlTable myTable = result.getResultTable();
      for (int rec = 1; rec <= myTable.size(); rec++) {
        // Rows are numbered from 1 up to size(), and each row's id is overwritten with its row
        // number, whether or not its table is found in the cache.
        myTable.setValue(rec, "id", rec);
        // The cache is keyed by table name. When there is no entry, messCode and mess stay as the
        // lookup returned them.
        DdTable table = (DdTable)CawCache.getObject("ddCache", myTable.getString(rec, "tableName"));
        if (table != null) {
          myTable.setValue(rec, "messCode", table.getMess());
          myTable.setValue(rec, "mess", CawGlobal.getMess(myTable.getString(rec, "messCode")));
        }
      }

      // The caption is duplicated into the code column once every row has been filled.
      myTable.addDupCol("mess", "code");
    } else if (searchName.equals("columnList") || searchName.equals("trdg_columnList")) {
      SqlTable myTable = result.getResultTable();
      // Rows that pass the check are copied into a fresh table with the same fields plus code, so
      // rejected rows are dropped rather than left in place.
      SqlTable retTable = myTable.genEmptyTable();
      retTable.addField(new SqlTableField("code", String.class));
      // ttlCount starts from the lookup's total and loses one per dropped row. For example, a
      // total of 50 with 3 rows dropped here reports 47.
      int ttlCount = result.getTotalRows();
      for (int rec = 1; rec <= myTable.size(); rec++) {
        DdTable table = (DdTable) CawCache.getObject("ddCache", myTable.getString(rec, "tableName"));
        // A row is kept only if its table is cached, has a column map, contains the named column,
        // and that column's skipFrozenConf parameter does not convert to true.
        if (table != null && table.getColumn() != null && table.getColumn().get(myTable.getString(rec, "columnName")) != null && !ConvertLib.toBoolean(table.getColumn().get(myTable.getString(rec, "columnName")).getParam("skipFrozenConf"))) {
          retTable.addRow();
          // id keeps the source row number, so kept rows can have gaps, e.g. 1, 2, 4 when row 3 is
          // dropped.
          retTable.setValue(retTable.size(), "id", rec);
          retTable.setValue(retTable.size(), "tableName", myTable.getString(rec, "tableName"));
          retTable.setValue(retTable.size(), "columnName", myTable.getString(rec, "columnName"));
          retTable.setValue(retTable.size(), "tableMessCode", table.getMess());
          retTable.setValue(retTable.size(), "tableMess", CawGlobal.getMess(retTable.getString(retTable.size(), "tableMessCode")));
          retTable.setValue(retTable.size(), "messCode", table.getColumn().get(retTable.getString(retTable.size(), "columnName")).getMess());
          retTable.setValue(retTable.size(), "mess", CawGlobal.getMess(retTable.getString(retTable.size(), "messCode")));
          // code is the table caption and the column caption joined by a hyphen.
          retTable.setValue(retTable.size(), "code", retTable.getValueStr(retTable.size(), "tableMess") + "-" + retTable.getValueStr(retTable.size(), "mess"));
        } else {
          ttlCount--;
        }
      }
      result.setResultTable(retTable);
      result.setTotalRows(ttlCount);
    }

  }

  @Override
  public void beforeDatalookup(StParameter param) {
    String searchName = param.getStSearch();
    if (searchName.equals("tableList")) {
      param.addExtraField("tableName");
      param.addExtraField("messCode");
      param.addExtraField("code");
    } else if (searchName.equals("columnList") || searchName.equals("trdg_columnList")) {
      param.addExtraField("tableName");
      param.addExtraField("columnName");
      param.addExtraField("tableMessCode");
      param.addExtraField("tableMess");
      param.addExtraField("messCode");
      param.addExtraField("code");
    }
  }

}
