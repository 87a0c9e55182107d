/*
 * Data fix run after the database structure fix that removes duplicate ven_black rows. It first
 * checks that the schema metadata query returns rows for the three tables involved. It then finds
 * each (hId, userId) pair listed more than once and deletes every copy except the lowest id.
 * Deletes are sent in batches, and the per-batch row counts are summed as the result.
 */
package com.zaldator.erp.venrnp.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.CawDsInfo;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFix;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.logging.CawLog;

public class VenrnpVenDataGuardDataFix extends DataFixAdapter {

  @Override
  public DataFix.RangeType getRange() {
    return DataFix.RangeType.After_Db_StruFix;
  }

  @Override
  public int run() {
    int count = 0;
    try {
      // The column rows are only tested for being non-empty; their values are never read.
      String sql = "select a.TABLE_NAME, a.COLUMN_NAME from information_schema.COLUMNS a where a.TABLE_SCHEMA = '"
          + CawDsInfo.dbName + "' and a.TABLE_NAME in ('ven_black', 'user', 'user_v');";
      SqlTable data = CawDs.getSqlResult(sql);

      if (data != null && data.size() > 0) {
        // Only users whose venrnpVenUser is nonzero in either user or user_v are checked. For each
        // duplicated pair, min(id) picks the row to keep.
        String mysql = "select a.hId, a.userId, min(a.id) as correctId from ven_black as a where a.userId in"
            + " (select d.userId from (select b.id as userId from user as b where b.venrnpVenUser != 0 union all"
            + " select c.id as userId from user_v as c where c.venrnpVenUser != 0) as d group by d.userId)"
            + " group by a.hId, a.userId having count(a.id) > 1";
        SqlTable myTable = CawDs.getSqlResult(mysql);
        if (myTable != null && myTable.size() > 0) {
          StringBuilder sb = new StringBuilder();
          int rowCount = 0;
          // SqlTable rows are 1-based, so the loop runs from 1 to size.
          for (int i = 1; i <= myTable.size(); i++) {
            long hId = myTable.getLong(i, "hId");
            long userId = myTable.getLong(i, "userId");
            long correctId = myTable.getLong(i, "correctId");
            String delSql = " delete from ven_black where hId = " + hId + " and userId = " + userId
                + " and id != " + correctId + "; ";
            sb.append(delSql);

            rowCount++;
            // A batch is flushed at 100 statements or at the last row. For example, 250 rows run
            // as batches of 100, 100 and 50.
            if(rowCount >= 100 || i + 1 > myTable.size()) {
              if(StringLib.isNotEmpty(sb.toString())) {
                // The trailing row_count select is the only result read from the batch, and its
                // ctn value is added to count.
                sb.append(" select row_count() as ctn; ");
                SqlTable chkTable = CawDs.getSqlResult(sb.toString());
                if(chkTable != null && chkTable.size() > 0) {
                  count += ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
                }
                sb = new StringBuilder();
                rowCount = 0;
              }
            }
          }
        }
      }
    } catch (Exception e) {
      CawLog.error(e);
      // A failure returns -1 and drops any count already gathered from earlier batches.
      count = -1;
    }
    return count;
  }

}
