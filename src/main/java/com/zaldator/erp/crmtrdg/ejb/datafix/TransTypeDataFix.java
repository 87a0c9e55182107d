/*
 * One-off data fix that copies maincrmopp.sTranId into soId for rows whose sTranType is 'oldso'
 * and into quId for rows marked 'oldqu'. It runs the update only when the old columns exist in the
 * current schema. It returns the count read from the result's "ctn" column, 0 when there was
 * nothing to do, and -1 on failure.
 */
package com.zaldator.erp.crmtrdg.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.lib.TableInfoLib;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.logging.CawLog;

public class TransTypeDataFix extends DataFixAdapter {

  public TransTypeDataFix() {
  }

  @Override
  public int run() {
    int count = 0;
    try {
      StringBuilder sb = new StringBuilder();
      String schema = TableInfoLib.getSchema("");

      // Only update opportunities when the columns exist in the database.
      String sql = "select a.TABLE_SCHEMA, a.TABLE_NAME, a.COLUMN_NAME "
              + "from information_schema.`COLUMNS` a "
              + "where a.TABLE_SCHEMA = '" + schema
              + "' and a.TABLE_NAME in ('maincrmopp') "
              + "and a.COLUMN_NAME in ('sTranId', 'sTranType');";
      SqlTable data = CawDs.getSqlResult(sql);
      // A match on either of the two columns is enough to go ahead; the fix returns 0 without
      // updating only when neither column is found.
      if (data == null || data.size() <= 0)
        return count;

      // Both updates are sent in one call, and rows with any other sTranType are not changed.
      sb.append(" update maincrmopp set soId = sTranId where sTranType = 'oldso';");
      sb.append(" update maincrmopp set quId = sTranId where sTranType = 'oldqu';");

      SqlTable chkTable = CawDs.getSqlResult(sb.toString());
      if (chkTable != null && chkTable.size() > 0)
        count = ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
      else
        count = 0;
    } catch (Exception e) {
      CawLog.error(e);

      // -1 marks a failure, which keeps it apart from the 0 that means there was nothing to fix.
      count = -1;
    }
    return count;
  }
}
