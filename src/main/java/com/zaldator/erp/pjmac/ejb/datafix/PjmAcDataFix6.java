/*
 * Resaves every wdar and wdap record through CheckerUtil, selecting nonzero ids from mainwdar and
 * mainwdap. It runs in the After_Jboss_StartUp range and returns -1 after logging any failure.
 */
package com.zaldator.erp.pjmac.ejb.datafix;

import com.zaldator.core.share.handler.DataFix;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.erp.sho.ejb.checker.CheckerUtil;
import com.zaldator.logging.CawLog;

public class PjmAcDataFix6 extends DataFixAdapter {

    @Override
    public int run() {
        try {

            CheckerUtil.resaveModule("wdar", "select id from mainwdar where id != 0");
            // Runs only if the wdar resave finished, since an exception skips straight to the
            // catch.
            CheckerUtil.resaveModule("wdap", "select id from mainwdap where id != 0");

            return 0;
        } catch (Exception e) {
            CawLog.error(e);
        }
        return -1;
    }

    @Override
    public DataFix.RangeType getRange() {
        // Places this fix in the After_Jboss_StartUp range.
        return DataFix.RangeType.After_Jboss_StartUp;
    }
}
