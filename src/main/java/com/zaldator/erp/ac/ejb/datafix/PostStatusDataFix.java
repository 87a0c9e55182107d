/*
 * Copies postStatus from maint headers whose ce01Module is 'jl' onto their t lines wherever the
 * two differ, and returns the number of lines changed.
 */
package com.zaldator.erp.ac.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;

public class PostStatusDataFix extends DataFixAdapter {
    @Override
    public int run() {
        StringBuilder sb = new StringBuilder();
        // The != test skips lines that already match; it also skips rows where either postStatus
        // is null, since a comparison with null is not true.
        sb.append(" update t a, maint b set a.postStatus = b.postStatus where a.hId = b.id and b.ce01Module = 'jl' and a.postStatus != b.postStatus; ");
        sb.append(" select row_count() as ctn;");
        SqlTable chkTable = CawDs.getSqlResult(sb.toString());
        if (chkTable != null && chkTable.size() > 0) {
            return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
        } else {
            return 0;
        }
    }
}
