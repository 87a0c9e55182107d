/*
 * Deletes chacctree rows whose topAccId or accId is 0, returning 0 on success or -1 after logging
 * any exception.
 */
package com.zaldator.erp.core.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.logging.CawLog;

public class AccTreeDataFix extends DataFixAdapter {

    @Override
    public int run() {
        try{
            CawDs.runUpdate("delete from chacctree where topAccId = 0 or accId = 0;");
            return 0;
        }catch (Exception e){
            CawLog.error(e);
        }
        return -1;
    }
}
