/*
 * Marks the seven listed MIL-105E plans whose qcStandard is 'mil' as system plans by setting
 * sysUse = 1.
 */
package com.zaldator.erp.trdg.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.logging.CawLog;

public class QCDataFix2 extends DataFixAdapter {
    @Override
    public int run() {
        int count = 0;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(" update qcplan set sysUse = 1 ");
            sb.append("  where qcStandard = 'mil'");
            // Only the listed codes change; listed codes missing from qcplan are skipped without
            // error.
            sb.append(" and `code` in (");
            sb.append(" 'MIL-105E-S1',");
            sb.append(" 'MIL-105E-S2',");
            sb.append(" 'MIL-105E-S3',");
            sb.append(" 'MIL-105E-N1',");
            sb.append(" 'MIL-105E-N2',");
            sb.append(" 'MIL-105E-N3',");
            sb.append(" 'MIL-105E-N4'");
            sb.append(" );");
            CawDs.runUpdate(sb.toString());

        } catch (Exception e) {
            CawLog.error(e);
            return -1;
        }
        // Returns 0 whatever number of rows changed; only an exception gives -1.
        return count;
    }
}
