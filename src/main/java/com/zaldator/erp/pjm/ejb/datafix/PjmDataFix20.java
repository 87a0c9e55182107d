/*
 * Data fix with range After_Jboss_StartUp that calls the stored procedure datafix20 through
 * CawDs.getSqlResult and ignores any result it returns. An exception is logged and gives -1,
 * otherwise 0.
 */
package com.zaldator.erp.pjm.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.handler.DataFix;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.logging.CawLog;

public class PjmDataFix20 extends DataFixAdapter {
    @Override
    public DataFix.RangeType getRange() {
        return DataFix.RangeType.After_Jboss_StartUp;
    }

    @Override
    public int run() {
        try {
            CawDs.getSqlResult("call datafix20");
        } catch (Exception e) {
            CawLog.error(e);
            return -1;
        }
        return 0;
    }
}
