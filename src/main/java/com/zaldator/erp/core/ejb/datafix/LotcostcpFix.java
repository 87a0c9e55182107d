/*
 * Drops the lotcostcp and lotcostcp_v tables in the Before_Db_StruFix range. Any failure is logged
 * and swallowed, and run always returns 0.
 */
package com.zaldator.erp.core.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.handler.DataFix;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.logging.CawLog;

public class LotcostcpFix extends DataFixAdapter {

    @Override
    public DataFix.RangeType getRange() {
        return DataFix.RangeType.Before_Db_StruFix;
    }

    @Override
    public int run() {
        int count = 0;
        try {
            StringBuilder sb = new StringBuilder();
            // Neither drop uses IF EXISTS. An error from a missing table lands in the catch below
            // and is only logged.
            sb.append(" drop table lotcostcp;");
            sb.append(" drop table lotcostcp_v;");
            CawDs.runUpdate(sb.toString());
        } catch (Exception e) {
            CawLog.error(e);
        }
        return count;
    }
}
