/*
 * Removes frozen field settings for lotnoExpDate and for any column whose name starts with
 * lotnoDateAttr. Errors are logged, and 0 is returned.
 */
package com.zaldator.erp.trdg.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.logging.CawLog;

public class FrozenDateDataFix extends DataFixAdapter {

    public FrozenDateDataFix() {
    }

    @Override
    public int run() {
        int count = 0;
        try {
            StringBuilder sb;
            sb = new StringBuilder();
            // The like pattern matches lotnoDateAttr followed by any suffix.
            sb.append(" delete from frozenfieldsetting where columnName = 'lotnoExpDate' or columnName like 'lotnoDateAttr%'; ");
            sb.append(" select row_count() as ctn");
            CawDs.runUpdate(sb.toString());
        } catch(Exception e) {
            CawLog.error(e);
        }
        // count is never reassigned, so the result is 0 whether or not rows were deleted.
        return count;
    }

}
