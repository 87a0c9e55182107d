/*
 * Moves the completion flag and date of the maintar and maintap tables into their
 * acCompleted/acCompletedDate columns, then resets completed to 0 in both. All five statements go
 * to the database as one batch, and the row count the batch reports is returned.
 */
package com.zaldator.erp.trdgac.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.logging.CawLog;

public class SiPiCompletedFix extends DataFixAdapter {

    public int run() {
        try {
            StringBuilder sb = new StringBuilder();
            // Only rows whose acCompletedDate is still 1900-01-01 take the copy, so rows already
            // given another date keep their values if the fix runs again.
            sb.append(" update maintar set acCompleted = completed, acCompletedDate = completedDate where acCompletedDate = '1900-01-01'; ");
            sb.append(" update maintap set acCompleted = completed, acCompletedDate = completedDate where acCompletedDate = '1900-01-01'; ");
            // This reset must come after the two copies; in the other order acCompleted would
            // receive the zeroed value instead of the original flag.
            sb.append(" update maintar set completed = 0 where id > 0; ");
            sb.append(" update maintap set completed = 0 where id > 0; ");
            // In MySQL, row_count() reports the rows changed by the statement just before it, so
            // the returned number covers only the maintap reset and not the whole batch.
            sb.append(" select row_count() as ctn;");
            SqlTable chkTable = CawDs.getSqlResult(sb.toString());
            if(chkTable != null && chkTable.size() > 0) {
                return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
            }
        } catch (Exception e) {
            CawLog.error(e);
            // Unlike the other fixes, a failure is logged and then rethrown as an unchecked
            // exception rather than turned into a return code.
            throw new RuntimeException(e);
        }
        // Returned when the query yields no result row.
        return 0;
    }
}
