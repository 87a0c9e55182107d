/*
 * Sets allowBeCodeDup to 1 on the autogencode row whose code is coreMultiFlow. Returns how many
 * rows that changed, or 0 if the count query yields no rows.
 */
package com.zaldator.erp.core.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;

public class MultiFlowDataFix extends DataFixAdapter {


    @Override
    public int run() {
        StringBuilder sb = new StringBuilder();
        sb.append("update autogencode set allowBeCodeDup = 1 where `code` = 'coreMultiFlow';");
        // The count is read in the same batch so that row_count() still refers to the update.
        sb.append(" select row_count() as ctn");

        SqlTable chkTable = CawDs.getSqlResult(sb.toString());
        if (chkTable != null && chkTable.size() > 0) {
            return ConvertLib.toInteger(chkTable.getValue(1,"ctn"));
        }
        return 0;
    }
}
