package com.zaldator.erp.trdg.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.logging.CawLog;

/**
 * When sharecontrol marks 'pro' as not separate, resets beId to 0 on pro and proco rows whose beId
 * is positive. Exceptions are logged and -1 returned.
 */
public class ProBeIdFix extends DataFixAdapter {
    @Override
    public int run() {
        int count = 0;
        try {
            StringBuilder sb = new StringBuilder();
            // The exists subquery does not depend on the row, so it acts as a switch: either all
            // rows with a positive beId change or none do.
            sb.append(" update pro a set a.beId = 0 where a.beId > 0 and exists(select null from sharecontrol x where x.code = 'pro' and x.separate = 0); ");
            sb.append(" update proco a set a.beId = 0 where a.beId > 0 and exists(select null from sharecontrol x where x.code = 'pro' and x.separate = 0); ");
            sb.append(" select row_count() as ctn");
            CawDs.runUpdate(sb.toString());
        } catch (Exception e) {
            CawLog.error(e);
            return -1;
        }
        // Returns 0 on success, whatever runUpdate reports.
        return count;
    }
}
