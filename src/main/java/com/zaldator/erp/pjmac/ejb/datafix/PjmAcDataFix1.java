/*
 * Points account-default rules at project accounts: rules whose ruleType matches '%[cost]%' get
 * accFormula costpj.accId, and those matching '%[price]%' get pricepj.accId.
 */
package com.zaldator.erp.pjmac.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.logging.CawLog;

public class PjmAcDataFix1 extends DataFixAdapter {

    @Override
    public int run() {
        try {
            String sql = "update accdfrule set accFormula = 'costpj.accId'  where ruleType like '%[cost]%';";
            CawDs.runUpdate(sql);

            sql = "update accdfrule set accFormula = 'pricepj.accId'  where ruleType like '%[price]%';";
            CawDs.runUpdate(sql);

            return 0;
        } catch (Exception e) {
            CawLog.error(e);
        }
        // Reached only after an exception from either update was logged, so -1 tells the caller
        // the fix did not complete.
        return -1;
    }
}
