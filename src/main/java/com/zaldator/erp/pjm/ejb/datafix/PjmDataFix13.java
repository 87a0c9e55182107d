/*
 * Data fix that sets pjId on each pjpayt line to the pjId of the mainpjpay row its hId points at.
 * An exception is logged and gives -1, otherwise 0.
 */
package com.zaldator.erp.pjm.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.logging.CawLog;

public class PjmDataFix13 extends DataFixAdapter {

    @Override
    public int run() {

        try {
            CawDs.runUpdate("update pjpayt as a, mainpjpay as b set a.pjId = b.pjId where a.hId = b.id;");
        } catch (Exception e) {
            CawLog.error(e);
            return -1;
        }
        return 0;
    }
}
