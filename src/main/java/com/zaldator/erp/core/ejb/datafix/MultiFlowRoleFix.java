/*
 * Clears checkUserRight on every coremultiflowtrans row whose tarUid is 0. Errors are logged, and
 * run always returns 0.
 */
package com.zaldator.erp.core.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.logging.CawLog;

public class MultiFlowRoleFix extends DataFixAdapter {

    @Override
    public int run() {
        int count = 0;
        StringBuilder sb = new StringBuilder();
        sb.append(" update coremultiflowtrans");
        sb.append(" set checkUserRight = 0");
        sb.append(" where tarUid = 0");
        try {
            CawDs.runUpdate(sb.toString());
        } catch (Exception e) {
            CawLog.error(e);
        }
        // count is never changed, so the number of updated rows is not reported to the caller.
        return count;
    }
}
