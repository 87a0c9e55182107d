/*
 * Raises cpDate to tDate wherever it falls earlier, in both maintar and maintap. It returns
 * row_count() from the batch, or 0 when no result comes back.
 */
package com.zaldator.erp.trdg.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;

public class DueDateDataFix extends DataFixAdapter {

    @Override
    public int run() {
        StringBuilder sb = new StringBuilder();
        // Rows whose cpDate is on or after tDate are left unchanged.
        sb.append(" update maintar set cpDate = tDate where cpDate < tDate;");
        sb.append(" update maintap set cpDate = tDate where cpDate < tDate;");
        // This count covers only the maintap update directly before it.
        sb.append(" select row_count() as ctn;");
        if(!sb.toString().isEmpty()) {
            SqlTable chkTable = CawDs.getSqlResult(sb.toString());
            if(chkTable == null || chkTable.size() <= 0) {
                return 0;
            } else {
                return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
            }
        }
        return 0;
    }
    
}
