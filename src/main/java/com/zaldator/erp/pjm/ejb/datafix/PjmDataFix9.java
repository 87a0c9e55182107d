/*
 * Data fix that copies pjDesc into desc on every mainpj row and voDesc into desc on every mainvo
 * row. An exception is logged and gives -1, and a failed first update skips the second.
 */
package com.zaldator.erp.pjm.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.logging.CawLog;

public class PjmDataFix9 extends DataFixAdapter {

    @Override
    public int run() {

        try {
            CawDs.runUpdate("update mainpj as a set a.desc = a.pjDesc;");

            CawDs.runUpdate("update mainvo as a set a.desc = a.voDesc;");

            return 0;
        } catch (Exception e) {
            CawLog.error(e);
            return -1;
        }
    }
}
