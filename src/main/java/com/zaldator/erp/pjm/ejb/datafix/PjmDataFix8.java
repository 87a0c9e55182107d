/*
 * Data fix that rebuilds code on costpj and pricepj rows as the parent mainpj code, a dash and the
 * row's levelNo. For example, P100 with levelNo 3 gives P100-3. Rows with no matching mainpj are
 * unchanged.
 */
package com.zaldator.erp.pjm.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.logging.CawLog;

public class PjmDataFix8 extends DataFixAdapter {

    @Override
    public int run() {

        try {
            CawDs.runUpdate("update costpj a, mainpj b set a.code = CONCAT(b.code,'-',a.levelNo) where a.hId = b.id;");
            CawDs.runUpdate("update pricepj a, mainpj b set a.code = CONCAT(b.code,'-',a.levelNo) where a.hId = b.id;");
            return 0;
        } catch (Exception e) {
            CawLog.error(e);
            return -1;
        }
    }
}
