/*
 * Fills accLossId on mainrerate rows where it is 0 with that row's accPlId. It returns the count
 * row_count() reports for the update, or 0 when no result comes back.
 */
package com.zaldator.erp.ac.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;

public class ReRateAccIdFix extends DataFixAdapter {
    @Override
    public int run() {
        StringBuilder sb = new StringBuilder();
        sb.append(" update mainrerate set accLossId = accPlId where accLossId = 0; ");
        sb.append(" select row_count() as ctn;");
        SqlTable chkTable = CawDs.getSqlResult(sb.toString());
        if (chkTable != null && chkTable.size() > 0) {
            return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
        } else {
            return 0;
        }
    }
}
