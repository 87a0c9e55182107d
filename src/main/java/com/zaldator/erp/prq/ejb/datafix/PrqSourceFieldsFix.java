/*
 * For every row of pot and prqprt, copies sourceType, sourceId and sourceLot into the matching
 * prqSource columns, sending both updates in one runUpdate call. run returns 0 on success and -1
 * after logging an exception.
 */
package com.zaldator.erp.prq.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.logging.CawLog;

public class PrqSourceFieldsFix extends DataFixAdapter {

    @Override
    public int run() {
        try {
            StringBuilder sb = new StringBuilder();

            // po
            sb.append(" update pot a set a.prqSourceType = a.sourceType, a.prqSourceId = a.sourceId, a.prqSourceLot = a.sourceLot; ");

            // prpr
            sb.append(" update prqprt a set a.prqSourceType = a.sourceType, a.prqSourceId = a.sourceId, a.prqSourceLot = a.sourceLot; ");

            // Both statements are in a single string, so a failure in either one reaches the catch
            // below.
            CawDs.runUpdate(sb.toString());
            return 0;
        } catch (Exception e) {
            CawLog.error(e);
        }
        return -1;
    }
}
