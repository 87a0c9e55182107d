/*
 * Copies coaSetId from each acmainreptem header onto its acreptemt lines, matched by hId = id, and
 * returns the row_count() result.
 */
package com.zaldator.erp.ac.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;

public class AcreptemtCoaSetIdFix extends DataFixAdapter {

    @Override
    public int run() {

        StringBuilder sb = new StringBuilder();
        // Lines whose hId matches no header keep their coaSetId. Lines already holding the
        // header's value are not counted by row_count().
        sb.append(" update acreptemt a, acmainreptem b set a.coaSetId = b.coaSetId where a.hId = b.id; ");
        sb.append(" select row_count() as ctn;");
        SqlTable chkTable = CawDs.getSqlResult(sb.toString());
        if (chkTable != null && chkTable.size() > 0) {
            return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
        }
        return 0;
    }
}
