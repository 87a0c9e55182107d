/*
 * Sets descSumMethod to 'all' on every mainaccdf row with id above 0, leaving id 0 and lower
 * untouched. It returns that update's row_count(), or 0 when no result table comes back.
 */
package com.zaldator.erp.ac.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;

public class AccdfDescSumMethodFix extends DataFixAdapter {

    @Override
    public int run() {
        StringBuilder sb = new StringBuilder();
        sb.append(" update mainaccdf set descSumMethod = 'all' where id > 0; ");
        sb.append(" select row_count() as ctn;");

        SqlTable chkTable = CawDs.getSqlResult(sb.toString());
        if (chkTable != null && chkTable.size() > 0) {
            return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
        }
        return 0;
    }
}
