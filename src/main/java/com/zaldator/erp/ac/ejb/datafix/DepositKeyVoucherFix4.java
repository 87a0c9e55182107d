/*
 * Resets the source account mapping of the two opening-balance deposit rules to map by id, and
 * deletes accdfsource rows whose tranType is empty, all in one batch. It returns what runUpdate
 * reports, or 0 when the batch throws, after logging the exception.
 */
package com.zaldator.erp.ac.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.logging.CawLog;

public class DepositKeyVoucherFix4 extends DataFixAdapter {
    public int run() {
        int count = 0;
        try {
            final StringBuilder sb = new StringBuilder();

            sb.append(" update accdfrule set sourceAccMapping='ce01Module;id;depositKey' where ruleType = 'dpIni_deposit_debit'; ");
            sb.append(" update accdfrule set sourceAccMapping='ce01Module;id;depositKey' where ruleType = 'drIni_deposit_credit'; ");

            sb.append(" delete from accdfsource where tranType = '';");

            count = CawDs.runUpdate(sb.toString());
        } catch (Exception e) {
            CawLog.logException(e);
        }

        return count;
    }
}
