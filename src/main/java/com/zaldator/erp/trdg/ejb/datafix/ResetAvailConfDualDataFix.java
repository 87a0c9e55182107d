/*
 * Fills the dual quantity and unit field names in availsourceconf. It reads each footer table that
 * has rows with both names empty and checks that table's data dictionary entry for dualQty and
 * dualUnitId columns. It then runs one update per qualifying table in a single batch, returning
 * the runUpdate result, or 0 when nothing runs or the batch fails.
 */
package com.zaldator.erp.trdg.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.logging.CawLog;

public class ResetAvailConfDualDataFix extends DataFixAdapter{
    @Override
    public int run() {
        int count = 0;
        StringBuilder sb = new StringBuilder();
        sb.append(" select distinct footerTableName");
        sb.append(" from availsourceconf");
        sb.append(" where dualQtyFieldName = ''");
        sb.append(" and dualUnitFieldName = ''");
        SqlTable chkTable = CawDs.getResult(sb.toString());
        if (chkTable != null && chkTable.size() > 0) {
            sb = new StringBuilder();

            for (int rec : chkTable) {
                String tableName = chkTable.getValueStr(rec, "footerTableName");
                DdTable ddTable = CawGlobal.getDDTable(tableName);
                if (ddTable != null &&
                        ddTable.getColumn().containsKey("dualUnitId") &&
                        ddTable.getColumn().containsKey("dualQty")) {
                    sb.append(" update availsourceconf");
                    sb.append(" set dualQtyFieldName ='dualQty', dualUnitFieldName = 'dualUnitId'");
                    // Only rows whose two names are both still empty are changed, so rows in the
                    // same table that already have a name are left alone.
                    sb.append(" where footerTableName = '" + tableName + "'");
                    sb.append(" and dualQtyFieldName = ''");
                    sb.append(" and dualUnitFieldName = ''");
                    sb.append(";");
                }
            }

            // When no footer table has both columns, sb stays empty, no update runs and run
            // returns 0.
            if (!StringLib.isEmpty(sb.toString())) {
                try {
                    count = CawDs.runUpdate(sb.toString());
                } catch (Exception e) {
                    CawLog.error(e);
                }
            }
        }
        return count;
    }
}
