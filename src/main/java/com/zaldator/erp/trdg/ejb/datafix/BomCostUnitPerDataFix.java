/*
 * Changes costUnitPer from 'hour' to 'unit' on six tables and returns ctn from row_count(), or 0
 * when no result row comes back.
 */
package com.zaldator.erp.trdg.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;

public class BomCostUnitPerDataFix extends DataFixAdapter {
  @Override
  public int run() {

    StringBuilder sb = new StringBuilder();
    sb.append(" update sobompt set costUnitPer = 'unit' where costUnitPer = 'hour'; ");
    sb.append(" update qubompt set costUnitPer = 'unit' where costUnitPer = 'hour'; ");
    sb.append(" update dnbompt set costUnitPer = 'unit' where costUnitPer = 'hour'; ");
    sb.append(" update sibompt set costUnitPer = 'unit' where costUnitPer = 'hour'; ");
    sb.append(" update asbbompt set costUnitPer = 'unit' where costUnitPer = 'hour'; ");
    sb.append(" update dsbbompt set costUnitPer = 'unit' where costUnitPer = 'hour'; ");
    // row_count() reflects only the dsbbompt update just before it, so 3 rows changed there and 50
    // elsewhere returns 3.
    sb.append(" select row_count() as ctn");

    // There is no catch here, so an exception from getSqlResult reaches the caller instead of
    // becoming a return value.
    SqlTable chkTable = CawDs.getSqlResult(sb.toString());
    if (chkTable != null && chkTable.size() > 0)
      return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
    return 0;
  }
}
