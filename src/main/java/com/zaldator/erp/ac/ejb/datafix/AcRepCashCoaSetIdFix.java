/*
 * Aligns each acmainrepcash header's coaSetId with the cash set reached through its lines: line
 * hId to header, line cashNatureId to cashnatureconfigt, then that config's hId to cashset.
 */
package com.zaldator.erp.ac.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;

public class AcRepCashCoaSetIdFix extends DataFixAdapter {

    @Override
    public int run() {
        StringBuilder sb = new StringBuilder();
        sb.append(" update acmainrepcash a, acrepcasht b, cashnatureconfigt c, cashset d ");
        sb.append(" set a.coaSetId = d.coaSetId ");
        // The != filter limits the update, and so row_count(), to headers whose value actually
        // differs.
        sb.append(" where a.id = b.hId and b.cashNatureId = c.id and c.hId = d.id and a.coaSetId != d.coaSetId; ");
        sb.append(" select row_count() as ctn;");

        SqlTable chkTable = CawDs.getSqlResult(sb.toString());
        if (chkTable != null && chkTable.size() > 0) {
            return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
        }
        return 0;
    }

}
