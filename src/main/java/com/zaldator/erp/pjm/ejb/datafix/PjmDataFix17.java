/*
 * Data fix with range After_Jboss_StartUp that recomputes each pjpayt line's finalAmt as accCerAmt
 * minus accRetAmt, accConCharge and adjAmt, and domFinalAmt the same way from the dom columns. It
 * then sets each mainpjpay header's ttlFinalAmt and ttlDomFinalAmt to the sums over its lines.
 */
package com.zaldator.erp.pjm.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.handler.DataFix;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.logging.CawLog;

public class PjmDataFix17 extends DataFixAdapter {

    @Override
    public DataFix.RangeType getRange() {
        return DataFix.RangeType.After_Jboss_StartUp;
    }

    @Override
    public int run() {
        try {
            // For example, accCerAmt 1000, accRetAmt 50, accConCharge 20 and adjAmt 30 give
            // finalAmt 900.
            CawDs.runUpdate("update pjpayt set finalAmt = accCerAmt - accRetAmt - accConCharge - adjAmt;");
            CawDs.runUpdate("update pjpayt set domFinalAmt = domAccCerAmt - domAccRetAmt - domAccConCharge - domAdjAmt;");
            // The line values must be updated first because these sums read them. A header with no
            // pjpayt lines matches no grouped row and keeps its old total.
            CawDs.runUpdate("update mainpjpay a," +
                    "(select hId, sum(finalAmt) as finalAmt from pjpayt group by hId) b  " +
                    "set a.ttlFinalAmt = b.finalAmt " +
                    " where a.id = b.hId; ");
            CawDs.runUpdate("update mainpjpay a," +
                    "(select hId, sum(domFinalAmt) as domFinalAmt from pjpayt group by hId) b   " +
                    "set a.ttlDomFinalAmt = b.domFinalAmt  " +
                    "where a.id = b.hId; ");
            return 0;
        } catch (Exception e) {
            CawLog.error(e);
            return -1;
        }
    }
}
