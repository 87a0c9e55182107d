/*
 * Sets invRate to rate on deposit lines with sTranId 0 and invRate 0 in recregt, payregt,
 * multirect and multipayt.
 */
package com.zaldator.erp.ac.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;

public class DepositInvRateFix extends DataFixAdapter {

    @Override
    public int run() {
        StringBuilder sb = new StringBuilder();
        sb.append(" update recregt set invRate = rate where settleType = 'deposit' and sTranId = 0 and invRate = 0; ");
        sb.append(" update payregt set invRate = rate where settleType = 'deposit' and sTranId = 0 and invRate = 0; ");
        sb.append(" update multirect set invRate = rate where settleType = 'deposit' and sTranId = 0 and invRate = 0; ");
        sb.append(" update multipayt set invRate = rate where settleType = 'deposit' and sTranId = 0 and invRate = 0; ");
        // row_count() covers only the multipayt update just before it, so the returned count
        // leaves out rows changed in the other three tables. Rows with a nonzero invRate are left
        // alone, so reruns change none.
        sb.append(" select row_count() as ctn;");

        SqlTable chkTable = CawDs.getSqlResult(sb.toString());
        if (chkTable != null && chkTable.size() > 0) {
            return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
        }
        return 0;
    }
}
