/*
 * Regenerates the voucher for each hId saved in datafix_203015 and returns how many regenerations
 * were made. That table is created by DomAmtDiffVoucherRuleDataFix, so that fix must have run
 * first. This fix declares the After_Jboss_Sync range, while the rule fix declares
 * Before_Db_StruFix.
 */
package com.zaldator.erp.ac.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFix;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.erp.ac.share.interfaces.local.VoucherLocal;
import com.zaldator.erp.ac.share.lib.AcEJBLib;
import com.zaldator.logging.CawLog;

public class DomAmtDiffVoucherDataFix extends DataFixAdapter {
    @Override
    public DataFix.RangeType getRange() {
        return DataFix.RangeType.After_Jboss_Sync;
    }

    @Override
    public int run() {
        int count = 0;

        try {
            StringBuilder sb = new StringBuilder();

            sb.append(" select hId ");
            sb.append(" from datafix_203015 ");

            final SqlTable chkTable = CawDs.getResult(sb.toString());
            if (chkTable != null && chkTable.size() > 0) {
                // When the voucher service is not available, nothing is regenerated and 0 is
                // returned.
                final VoucherLocal voucherEJB = AcEJBLib.getVoucherEJB();
                if (voucherEJB != null) {
                    for (int rec : chkTable) {
                        // Every hId listed is regenerated, and one header may appear more than
                        // once. An error ends the loop and fails the fix, which the next start runs again.
                        voucherEJB.reGenVoucher(chkTable.getLong(rec, "hId"), 1);
                        count++;
                    }
                }
            }
        } catch (Exception e) {
            CawLog.error(e.getMessage());
            // The exception is wrapped so the caller sees the failure, and this includes a select
            // that fails because datafix_203015 does not exist.
            throw new RuntimeException(e);
        }

        return count;
    }
}
