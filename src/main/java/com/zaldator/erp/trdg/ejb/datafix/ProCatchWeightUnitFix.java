/*
 * Sets catchWeightUnit to 'dualUnit' on every proco row with a positive id and returns runUpdate's
 * result, or -1 after logging an exception.
 */
package com.zaldator.erp.trdg.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.logging.CawLog;

public class ProCatchWeightUnitFix extends DataFixAdapter {
    @Override
    public int run() {
        int count = 0;
        try {
            StringBuilder sb = new StringBuilder();
            // No condition on the current value, so a rerun rewrites rows already set.
            sb.append(" update proco set catchWeightUnit = 'dualUnit' where id > 0; ");
            count = CawDs.runUpdate(sb.toString());
        } catch (Exception e) {
            CawLog.error(e);
            return -1;
        }
        return count;
    }
}
