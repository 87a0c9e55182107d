/*
 * Data fix with range After_Jboss_StartUp that inserts a row with id 0 into pricepj and then into
 * costpj. All other columns are left to the table defaults.
 */
package com.zaldator.erp.pjm.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.handler.DataFix;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.logging.CawLog;

public class PjmDataFix2 extends DataFixAdapter {

    @Override
    public DataFix.RangeType getRange() {
        return DataFix.RangeType.After_Jboss_StartUp;
    }

    @Override
    public int run() {
        try {
            // rows with id 0 in the price and cost footers
            CawDs.runUpdate("insert into pricepj(id) select 0");
            CawDs.runUpdate("insert into costpj(id) select 0");
            return 0;
        } catch (Exception e) {
            CawLog.error(e);
            return -1;
        }
    }
}
