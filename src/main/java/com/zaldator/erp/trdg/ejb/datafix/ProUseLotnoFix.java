/*
 * For proco rows with lot numbers off (useLotno = 0), clears soleLotno and autoAssign, returning
 * runUpdate's result or -1 after logging an exception.
 */
package com.zaldator.erp.trdg.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.logging.CawLog;

public class ProUseLotnoFix extends DataFixAdapter {
    @Override
    public int run() {
        int count = 0;
        try {
            StringBuilder sb = new StringBuilder();
            // Rows already at zero are set again, so a rerun changes nothing.
            sb.append(" update proco set soleLotno = 0, autoAssign = 0 where useLotno = 0 and id > 0; ");
            count = CawDs.runUpdate(sb.toString());
        } catch (Exception e) {
            CawLog.error(e);
            return -1;
        }
        return count;
    }
}
