/*
 * Data fix that returns After_Jboss_StartUp from getRange, yet its run does nothing and always
 * returns 0.
 */
package com.zaldator.erp.pjm.ejb.datafix;

import com.zaldator.core.share.handler.DataFix;
import com.zaldator.core.share.handler.DataFixAdapter;

public class PjmDataFix6 extends DataFixAdapter {
    @Override
    public DataFix.RangeType getRange() {
        return DataFix.RangeType.After_Jboss_StartUp;
    }

    @Override
    public int run() {

        return 0;

    }
}
