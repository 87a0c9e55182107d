/*
 * Calls the stored procedures fixBsFlowData and fixBsFlowData2 with the configured database name.
 * It returns 0 when both finish, or -1 after logging an exception; if the first call fails, the
 * second is not made.
 */
package com.zaldator.erp.core.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.CawLib;
import com.zaldator.logging.CawLog;

public class BsFlowDataFix  extends DataFixAdapter {

    @Override
    public int run() {
        try {
            CawDs.runUpdate("call fixBsFlowData('"+ CawLib.getConfig("caw.database.dbname") +"');");

            CawDs.runUpdate("call fixBsFlowData2('"+ CawLib.getConfig("caw.database.dbname") +"');");
            return 0;
        } catch (Exception e) {
            CawLog.error(e);
        }
        return -1;
    }
}
