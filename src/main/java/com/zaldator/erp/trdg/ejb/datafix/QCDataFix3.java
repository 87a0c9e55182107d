package com.zaldator.erp.trdg.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.logging.CawLog;

/**
 * Moves the MRB decision from qcJudgement to mrbConclusion and sets qcResult to match.
 */
public class QCDataFix3 extends DataFixAdapter {
    @Override
    public int run() {
        int count = 0;
        try {
            StringBuilder sb = new StringBuilder();
            // The statements must run in this order: the first two write 'accept' and 'reject'
            // into qcJudgement, and the third catches every 'accept'. Rows converted from
            // 'concession' are reset by it to pass with empty conclusions.
            sb.append(" update mainqc set qcResult='fail', mrbConclusion = 'accept', qcJudgement='accept' where qcJudgement='concession'; ");
            sb.append(" update mainqc set qcResult='fail', mrbConclusion = 'reject', qcJudgement='reject' where qcJudgement='reject'; ");
            sb.append(" update mainqc set qcResult='pass', mrbConclusion = '', qcJudgement='' where qcJudgement='accept'; ");
            CawDs.runUpdate(sb.toString());

        } catch (Exception e) {
            CawLog.error(e);
        }
        return count;
    }
}
