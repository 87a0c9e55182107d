/*
 * Clears the fromSoId and fromSiId links on mainrecreg rows that no mainso or maintar row points
 * back to through recId. Both updates run as one batch, and the reported row count is returned, or
 * -1 after a logged failure.
 */
package com.zaldator.erp.trdgac.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.logging.CawLog;

public class SoSiGenRecRegDataFix extends DataFixAdapter {

    public int run() {
        try {
            StringBuilder sb = new StringBuilder();
            // A row keeps its fromSoId only when some mainso.recId equals its id; rows whose link
            // is already 0 or below are left alone.
            sb.append(" update mainrecreg a set a.fromSoId = 0 where a.id not in (select x.recId from mainso x) and a.fromSoId > 0; ");
            sb.append(" update mainrecreg a set a.fromSiId = 0 where a.id not in (select x.recId from maintar x) and a.fromSiId > 0; ");
            // row_count() here reflects only the preceding fromSiId update, not the fromSoId one.
            sb.append(" select row_count() as ctn;");
            SqlTable chkTable = CawDs.getSqlResult(sb.toString());
            if(chkTable != null && chkTable.size() > 0) {
                return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
            }
        } catch (Exception e) {
            CawLog.error(e);
            return -1;
        }
        // Reached when the batch returns no result row.
        return 0;
    }
}
