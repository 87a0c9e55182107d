/*
 * Builds barcode print data by calling the stored procedure prtprobarcode with the report's main
 * id string and then numbering its rows in pairs. genIdsData runs the call through
 * fillAndAdjustData, and adjustData adds a code column and a side column to the single result
 * table named query.
 */
package com.zaldator.erp.trdg.ireport.provider.probarcode;

import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.data.ireport.CawReportSqlTable;
import com.zaldator.erp.core.share.util.MacReportUtil;
import com.zaldator.erp.trdg.ireport.TradeModuleProvider;
import com.zaldator.erp.trdg.share.data.ireport.probarcode.ProBarcodeJrDto;

public class ProBarcodeProvider extends TradeModuleProvider {

  public void initReportStru(CawReportDataSet reData) {
    reData.setQuery(0);
    int i = -1;

    i = MacReportUtil.setAlias(reData, i, "query", "probarcodet");
  }

  @Override
  public void adjustData(CawReportDataSet reData) {
    CawReportSqlTable sqlTable = reData.getSqlResult("query");
    sqlTable.addField(new SqlTableField("code", String.class));
    sqlTable.addField(new SqlTableField("side", Integer.class));

    // Each pair of consecutive rows shares a code; side alternates between 1 and 0
    for (int i = 1; i <= sqlTable.size(); i++) {
      // Rows are numbered from 1: rows 1 and 2 get code "1" with side 0 and then 1, rows 3 and 4
      // get code "2", and an odd row count leaves the last code with only one row.
      sqlTable.setValue(i, "code", String.valueOf((i + 1) / 2));
      sqlTable.setValue(i, "side", Integer.valueOf((i + 1) % 2));
    }
  }

  @Override
  public CawReportDataSet genIdsData() {
    super.genIdsData();

    ProBarcodeJrDto jrDto = (ProBarcodeJrDto) this.getReportDto();

    String sql = "{CALL prtprobarcode(" + toSqlLiteral(jrDto.getMainIdString()) + ")}";
    MacQuery query = new MacQuery();
    query.setQuery(sql);
    return this.fillAndAdjustData(query);
  }

  private static String toSqlLiteral(String value) {
    String text = String.valueOf(value);
    return "'" + text.replace("\\", "\\\\").replace("'", "''") + "'";
  }

}
