/*
 * Sets repType to 'activity' on every acmainrepcash row with no filter, and returns the
 * row_count() read from the batch, or 0 when no result table comes back.
 */
package com.zaldator.erp.ac.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;

public class AcRepCashRepTypeFix extends DataFixAdapter {

    @Override
    public int run() {

        StringBuilder sb = new StringBuilder();
        sb.append(" update acmainrepcash set repType = 'activity'; ");
        sb.append(" select row_count() as ctn;");

        SqlTable chkTable = CawDs.getSqlResult(sb.toString());
        if (chkTable != null && chkTable.size() > 0) {
            return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
        }

        return 0;
    }
}
