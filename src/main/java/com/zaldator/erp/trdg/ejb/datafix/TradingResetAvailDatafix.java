/*
 * Rebuilds common stock data by calling ComStockUtil.resetComStock. It asks, through getRange, to
 * run in the After_Jboss_Async range, and run returns 0.
 */
package com.zaldator.erp.trdg.ejb.datafix;

import com.zaldator.core.share.handler.DataFix;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.erp.trdg.ejb.checker.ComStockUtil;

public class TradingResetAvailDatafix extends DataFixAdapter {

    @Override
    public DataFix.RangeType getRange() { return DataFix.RangeType.After_Jboss_Async; }

    @Override
    public int run() {
        int count = 0;

        ComStockUtil.resetComStock();

        return count;
    }
}
