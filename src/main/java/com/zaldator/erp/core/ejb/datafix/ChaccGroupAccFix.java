/*
 * Marks chart-of-account rows as group accounts when another account points to them as its upper
 * level. Any database error is logged and not passed on.
 */
package com.zaldator.erp.core.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.logging.CawLog;

public class ChaccGroupAccFix extends DataFixAdapter {

    @Override
    public int run() {

        int cnt = 0;
        final StringBuilder sb1 = new StringBuilder();

        // The self-join matches each account to its child accounts. The a.id > 0 condition keeps
        // row 0 out of the update.
        sb1.append(" update chacc a, chacc b set a.groupAcc = 1 where a.id = b.upLvlAccId and a.groupAcc = 0 and a.id > 0; ");

        try {
            CawDs.runUpdate(sb1.toString());
        }
        catch (Exception e) {
            CawLog.error(e);
        }

        return cnt;
    }

}
