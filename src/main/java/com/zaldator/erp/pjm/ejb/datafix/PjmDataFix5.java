/*
 * Data fix that fills costpjIdLevelNo and pricepjIdLevelNo. Rows of costpj and pricepj take their
 * own id. Rows of costvo, costvochg, costpjchg and the matching price tables take the costpjId or
 * pricepjId they point at.
 */
package com.zaldator.erp.pjm.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.logging.CawLog;

public class PjmDataFix5 extends DataFixAdapter {

    @Override
    public int run() {

        try {
            CawDs.runUpdate("update costpj as a set a.costpjIdLevelNo = a.id;");
            CawDs.runUpdate("update pricepj as a set a.pricepjIdLevelNo = a.id;");
            // For example, a costvo row pointing at costpj id 42 gets costpjIdLevelNo 42, the same
            // value that costpj row 42 now holds.
            CawDs.runUpdate("update costvo as a set a.costpjIdLevelNo = a.costpjId;");
            CawDs.runUpdate("update pricevo as a set a.pricepjIdLevelNo = a.pricepjId;");
            CawDs.runUpdate("update costvochg as a set a.costpjIdLevelNo = a.costpjId;");
            CawDs.runUpdate("update pricevochg as a set a.pricepjIdLevelNo = a.pricepjId;");
            CawDs.runUpdate("update costpjchg as a set a.costpjIdLevelNo = a.costpjId;");
            CawDs.runUpdate("update pricepjchg as a set a.pricepjIdLevelNo = a.pricepjId;");

            return 0;
        } catch (Exception e) {
            CawLog.error(e);
            return -1;
        }
    }
}
