/*
 * Copies beId, sourceType and sourceId from each vdst row onto the vdsprot rows that share its hId
 * and footerKey, in one SQL batch, and returns how many rows the update changed.
 */
package com.zaldator.erp.vehd.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.logging.CawLog;

public class VdsprotDataFix extends DataFixAdapter {
    @Override
    public int run() {
        int count = 0;

        try {
            StringBuilder sb = new StringBuilder();

            // Rows are joined on both hId and footerKey, so each vdsprot row takes the values of
            // its own vdst footer row; vdsprot rows without a match stay unchanged.
            sb.append(" update vdsprot, vdst set vdsprot.beId = vdst.beId, vdsprot.sourceType = vdst.sourceType, vdsprot.sourceId = vdst.sourceId where vdsprot.hId = vdst.hId and vdsprot.footerKey = vdst.footerKey;");

            // row_count() reports the rows changed by the statement just before it, so it has to
            // stay directly after the update.
            sb.append(" select row_count() as ctn");
            SqlTable chkTable = CawDs.getSqlResult(sb.toString());
            if (chkTable == null || chkTable.size() <= 0) {
                return count;
            } else {
                // Returns that count. It is 0 when no table comes back and -1 when the batch
                // throws.
                return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
            }
        } catch (Exception e) {
            CawLog.error(e);
            count = -1;
        }
        return count;
    }
}
