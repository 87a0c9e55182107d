/*
 * Data fix with range After_Jboss_StartUp that copies pproId from costpj onto the costvo,
 * costvochg and costpjchg rows linked by costpjId. It copies pproId from pricepj onto the pricevo,
 * pricevochg and pricepjchg rows linked by pricepjId.
 */
package com.zaldator.erp.pjm.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.handler.DataFix;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.logging.CawLog;

public class PjmDataFix18 extends DataFixAdapter {

    @Override
    public DataFix.RangeType getRange() {
        return DataFix.RangeType.After_Jboss_StartUp;
    }

    @Override
    public int run() {
        try {
            // Rows whose link matches no source row keep their pproId. An exception stops the
            // remaining updates, is logged and gives -1.
            CawDs.runUpdate("update costvo a, costpj b set a.pproId = b.pproId WHERE a.costpjId = b.id;");
            CawDs.runUpdate("update costvochg a, costpj b set a.pproId = b.pproId WHERE a.costpjId = b.id;");
            CawDs.runUpdate("update costpjchg a, costpj b set a.pproId = b.pproId WHERE a.costpjId = b.id;");
            CawDs.runUpdate("update pricevo a, pricepj b set a.pproId = b.pproId WHERE a.pricepjId = b.id;");
            CawDs.runUpdate("update pricevochg a, pricepj b set a.pproId = b.pproId WHERE a.pricepjId = b.id;");
            CawDs.runUpdate("update pricepjchg a, pricepj b set a.pproId = b.pproId WHERE a.pricepjId = b.id;");
            return 0;
        } catch (Exception e) {
            CawLog.error(e);
            return -1;
        }
    }
}
