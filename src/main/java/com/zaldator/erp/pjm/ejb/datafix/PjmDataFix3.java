/*
 * Data fix that sets accId to 0 and ce01Module to 'pjmf' on rows of costpj and pricepj. None of
 * the updates has a where clause, so every row, including id 0, is changed.
 */
package com.zaldator.erp.pjm.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.logging.CawLog;

public class PjmDataFix3 extends DataFixAdapter {
    @Override
    public int run() {
        try {
            CawDs.runUpdate("update costpj as a set a.accId = 0, a.ce01Module = 'pjmf';");
            CawDs.runUpdate("update pricepj as a set a.accId = 0, a.ce01Module = 'pjmf';");
            CawDs.runUpdate("update costpj as a set a.accId = 0, a.ce01Module = 'pjmf';");
            CawDs.runUpdate("update costpj as a set a.accId = 0, a.ce01Module = 'pjmf';");
            return 0;
        } catch (Exception e) {
            CawLog.error(e);
            return -1;
        }
    }
}
