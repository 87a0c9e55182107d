/*
 * Sets exRateTran to 'avg' on each accnatureconfigt row marked incomeStatement = 1. It returns
 * that update's row_count(), or 0 when no result table is returned.
 */
package com.zaldator.erp.ac.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;

public class AccNatureDataFix extends DataFixAdapter {

    @Override
    public int run() {
        StringBuilder sb = new StringBuilder();
        sb.append(" update accnatureconfigt set exRateTran = 'avg' where incomeStatement = 1;");
        sb.append(" select row_count() as ctn;");

        SqlTable chkTable = CawDs.getSqlResult(sb.toString());
        if (chkTable != null && chkTable.size() > 0) {
            return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
        }
        return 0;
    }
}
