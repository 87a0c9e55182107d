/*
 * Copies onto each mainqc header the sourceId of its qct line whose itemNo equals the space-padded
 * literal '     1'. It returns the row count reported for that update.
 */
package com.zaldator.erp.trdg.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.logging.CawLog;

public class QcSourceIdFix extends DataFixAdapter {

    @Override
    public int run() {
        int count = 0;
        try {
            StringBuilder sb = new StringBuilder();

            sb.append(" update mainqc a, qct b set a.sourceId = b.sourceId where a.id = b.hId and b.itemNo = '     1';");
            sb.append(" select row_count() as ctn");

            SqlTable chkTable = CawDs.getSqlResult(sb.toString());

            // On failure the error is only logged and 0 is returned, the same as when nothing is
            // read back.
            if(chkTable != null && chkTable.size() > 0)
                return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));

        } catch(Exception e) {
            CawLog.error(e);
        }

        return count;
    }
}
