/*
 * Converts chacc codes to upper case, bumping iRev on each changed row, and returns the number of
 * rows changed.
 */
package com.zaldator.erp.core.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;

public class ChaccDataFix  extends DataFixAdapter {

    @Override
    public int run() {
        final StringBuilder sb = new StringBuilder();
        // The where clause limits the update to codes that differ from their upper-case form.
        sb.append(" update chacc set code = UPPER(code), iRev = iRev + 1 where code != UPPER(code); ");
        sb.append(" select row_count() as ctn;");

        final SqlTable chkTable = CawDs.getSqlResult(sb.toString());

        if(chkTable != null && chkTable.size() > 0)
            return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));

        return 0;
    }
}
