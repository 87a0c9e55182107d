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
            // The statements must run in this order: the first resets every 'accept' to pass before
            // the second writes 'accept' into the rows converted from 'concession'.
            sb.append(" update mainqc set qcResult='pass', mrbConclusion = '', qcJudgement='' where qcJudgement='accept'; ");
            sb.append(" update mainqc set qcResult='fail', mrbConclusion = 'accept', qcJudgement='accept' where qcJudgement='concession'; ");
            sb.append(" update mainqc set qcResult='fail', mrbConclusion = 'reject', qcJudgement='reject' where qcJudgement='reject'; ");
            CawDs.runUpdate(sb.toString());

        } catch (Exception e) {
            CawLog.error(e);
        }
        return count;
    }
}
