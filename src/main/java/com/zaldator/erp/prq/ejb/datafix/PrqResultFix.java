/*
 * Copies rows from prqdemandt into prqdemandgent, but only when information_schema shows that
 * prqdemandt in the current schema has a genType or genId column. run returns 0 when the check
 * completes, whether or not anything was copied, and returns -1 after logging any exception.
 */
package com.zaldator.erp.prq.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.lib.TableInfoLib;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.logging.CawLog;

public class PrqResultFix extends DataFixAdapter {

    @Override
    public int run() {
        try {

            StringBuilder sb = new StringBuilder();
            String schema = TableInfoLib.getSchema("");
            String sql = "select a.TABLE_SCHEMA, a.TABLE_NAME, a.COLUMN_NAME " +
                    "from information_schema.`COLUMNS` a " +
                    "where a.TABLE_SCHEMA = '" + schema + "' " +
                    "and a.TABLE_NAME in ('prqdemandt') " +
                    "and a.COLUMN_NAME in ('genType', 'genId');";

            SqlTable data = CawDs.getSqlResult(sql);
            // The lookup returns one row per matching column, so the copy runs if either column
            // exists; without this check the insert-select would reference columns the table may
            // not have.
            if (data != null && data.size() > 0) {

                sb.append(" insert into prqdemandgent");
                sb.append("(hId, tranType, tranId, pproId, proId, lot, genType, genId, qty, unitId)");

                sb.append(" select b.hId, b.tranType, b.tranId, b.pproId, b.proId, b.lot,");
                sb.append(" b.genType, b.genId, b.qty, b.unitId");
                sb.append(" from prqdemandt b");
                // Rows whose hId or genId is 0 are left out of the copy.
                sb.append(" where b.hId != 0 and b.genId != 0;");

                CawDs.runUpdate(sb.toString());
            }
            return 0;
        } catch (Exception e) {
            CawLog.error(e);
        }
        return -1;
    }
}
