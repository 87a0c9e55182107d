/*
 * Deletes every finfooter row whose module is 'recReg' or 'payReg' and returns the number of rows
 * removed.
 */
package com.zaldator.erp.ac.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;

public class FinanceFooterDataFix extends DataFixAdapter {
    @Override
    public int run() {
        StringBuilder sb = new StringBuilder();
        sb.append(" delete from finfooter where module in ('recReg', 'payReg');");
        // row_count() reports the rows affected by the statement just before it, which here is the
        // delete.
        sb.append(" select row_count() as ctn;");
        SqlTable chkTable = CawDs.getSqlResult(sb.toString());
        // A null or empty result table gives 0 instead of an error.
        if (chkTable != null && chkTable.size() > 0) {
            return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
        } else {
            return 0;
        }
    }
}
