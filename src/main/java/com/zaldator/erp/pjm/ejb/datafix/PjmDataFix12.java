/*
 * Data fix that copies curId, staffId and rate from each mainpj row onto the mainpjpay rows whose
 * pjId points at it. An exception is logged and gives -1, otherwise 0.
 */
package com.zaldator.erp.pjm.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.logging.CawLog;

public class PjmDataFix12 extends DataFixAdapter {

    @Override
    public int run() {

        try {

            CawDs.runUpdate("update mainpjpay a, mainpj b set a.curId = b.curId, a.staffId = b.staffId, a.rate = b.rate where a.pjId = b.id;");

        } catch (Exception e) {
            CawLog.error(e);
            return -1;
        }
        return 0;
    }
}
