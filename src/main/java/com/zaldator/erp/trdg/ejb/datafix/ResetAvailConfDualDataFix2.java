/*
 * Calls ComStockUtil.resetComStock in the After_Jboss_Sync range and returns 0; it reads and
 * writes nothing else itself.
 */
package com.zaldator.erp.trdg.ejb.datafix;

import com.zaldator.core.share.handler.DataFix;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.erp.trdg.ejb.checker.ComStockUtil;

public class ResetAvailConfDualDataFix2 extends DataFixAdapter {

    @Override
    public DataFix.RangeType getRange() {
        return DataFix.RangeType.After_Jboss_Sync;
    }

    @Override
    public int run() {
        ComStockUtil.resetComStock();
        return 0;
    }
}
