/*
 * Gives lot cost rows with lotnoType 0 and no currency (curId 0) their entity's domestic currency
 * and a rate of 1. It does this in one update joined to befile on beId and returns the rows
 * changed, or -1 on an exception.
 */
package com.zaldator.erp.trdg.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.handler.DataFix;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.logging.CawLog;

/**
 * Fills in the domestic currency for lot cost records without a currency.
 */
public class LotCostCurDateFix extends DataFixAdapter {

    @Override
    public DataFix.RangeType getRange() {
        return DataFix.RangeType.After_Jboss_Sync;
    }

    @Override
    public int run() {
        int count = 0;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(" update lotcost a, befile b");
            sb.append(" set a.curId = b.domCurId, a.rate = 1");
            sb.append(" where a.curId = 0 and a.lotnoType = 0");
            sb.append(" and a.beId = b.beId");

            // The count is runUpdate's return value. Fixed rows no longer have curId 0, so a rerun
            // changes nothing.
            count = CawDs.runUpdate(sb.toString());
        } catch (Exception e) {
            CawLog.error(e);
            count = -1;
        }
        return count;
    }
}
