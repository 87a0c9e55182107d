/*
 * Data fix that fills level 0 rows of costpj and pricepj from their mainpj parent. It copies
 * costTtl into bugCost and priceTtl into amt, sets levelNo to '0' and isLeaf to false, and
 * rebuilds code. For example, parent code P100 gives code P100-0.
 */
package com.zaldator.erp.pjm.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.logging.CawLog;

public class PjmDataFix11 extends DataFixAdapter {

    public int run() {

        try {
            CawDs.runUpdate("update costpj as a, mainpj b set a.levelNo = '0', a.bugCost = b.costTtl, a.code = CONCAT(b.code,'-', '0'), a.isLeaf = false where level = 0 and a.hId = b.id;");
            CawDs.runUpdate("update pricepj as a, mainpj b set a.levelNo = '0', a.amt = b.priceTtl, a.code = CONCAT(b.code,'-', '0'), a.isLeaf = false where level = 0 and a.hId = b.id;");
            return 0;
        } catch (Exception e) {
            CawLog.error(e);
            return -1;
        }

    }
}
