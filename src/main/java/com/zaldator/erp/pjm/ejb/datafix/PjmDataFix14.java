/*
 * Data fix that fills the dom columns of payment lines and payment headers. Each source amount is
 * multiplied by the header's rate and rounded to two decimals.
 */
package com.zaldator.erp.pjm.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.logging.CawLog;

public class PjmDataFix14 extends DataFixAdapter {
    @Override
    public int run() {
        try {
            // Lines read the rate from the mainpjpay row matched by hId. For example, accCerAmt
            // 1234.567 at rate 0.5 gives round(617.2835, 2) = 617.28.
            CawDs.runUpdate("update pjpayt as a, mainpjpay as b set a.domAccCerAmt = round(a.accCerAmt * b.rate, 2) where a.hId = b.id;");
            CawDs.runUpdate("update pjpayt as a, mainpjpay as b set a.domAccRetAmt = round(a.accRetAmt * b.rate, 2) where a.hId = b.id;");
            CawDs.runUpdate("update pjpayt as a, mainpjpay as b set a.domAccConCharge = round(a.accConCharge * b.rate, 2) where a.hId = b.id;");
            CawDs.runUpdate("update pjpayt as a, mainpjpay as b set a.domAppAmt = round(a.appAmt * b.rate, 2) where a.hId = b.id;");
            // Header totals come from the header's own ttl columns times its rate, not from
            // summing the rounded line values, so a total can differ from its lines by rounding.
            CawDs.runUpdate("update mainpjpay as b set b.ttlDomAppAmt = round(b.ttlAppAmt * b.rate, 2);");
            CawDs.runUpdate("update mainpjpay as b set b.ttlDomAccCerAmt = round(b.ttlAccCerAmt * b.rate, 2);");
            CawDs.runUpdate("update mainpjpay as b set b.ttlDomAccRetAmt = round(b.ttlAccRetAmt * b.rate, 2);");
            CawDs.runUpdate("update mainpjpay as b set b.ttlDomAccConCharge = round(b.ttlAccConCharge * b.rate, 2);");
            return 0;
        } catch (Exception e) {
            CawLog.error(e);
            return -1;
        }
    }
}
