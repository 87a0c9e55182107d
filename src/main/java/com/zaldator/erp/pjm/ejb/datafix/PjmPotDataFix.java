/*
 * Data fix that handles pot lines with sourceType 'pjmf'. It sets pjId from sourceId and
 * costpjIdLevelNo from costpjId, and raises iRev by one on the mainpo header joined through hId.
 */
package com.zaldator.erp.pjm.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.logging.CawLog;

public class PjmPotDataFix extends DataFixAdapter {

    @Override
    public int run() {

        try {
            CawDs.runUpdate("update pot as a, mainpo as b set a.pjId = a.sourceId, b.iRev = b.iRev + 1, a.costpjIdLevelNo = a.costpjId where a.sourceType = 'pjmf' and a.hId = b.id;");
            return 0;
        } catch (Exception e) {
            CawLog.error(e);
            return -1;
        }
    }
}
