/*
 * Turns on enableMultiFlow for each befile row, except id 0, whose beId appears as a flowBeId in
 * coremultiflowbe. Returns the number of rows updated, or 0 if the count query yields no rows.
 */
package com.zaldator.erp.core.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;

public class MultiFlowEnableDataFix extends DataFixAdapter {


    @Override
    public int run() {
        StringBuilder sb = new StringBuilder();
        sb.append(" update befile a");
        sb.append(" set enableMultiFlow = 1");
        // The row with id 0 is excluded from the update.
        sb.append(" where id != 0 ");
        sb.append(" and exists (select 1 from coremultiflowbe b where a.beId = b.flowBeId);");
        sb.append(" select row_count() as ctn");

        SqlTable chkTable = CawDs.getSqlResult(sb.toString());
        if (chkTable != null && chkTable.size() > 0) {
            return ConvertLib.toInteger(chkTable.getValue(1,"ctn"));
        }
        return 0;
    }
}
