/*
 * Clears the expired flag on every expired atttype and attset row, resetting expiredUid to 0 and
 * expiredDate to '1900-01-01', and returns the row count from the batch.
 */
package com.zaldator.erp.core.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;

public class AttTypeSetDataFix  extends DataFixAdapter {

    @Override
    public int run() {
        StringBuilder sb = new StringBuilder();
        sb.append(" update atttype set expired = 0, expiredUid = 0, expiredDate = '1900-01-01' where expired = 1; ");
        sb.append(" update attset set expired = 0, expiredUid = 0, expiredDate = '1900-01-01' where expired = 1; ");
        // row_count() reflects only the attset update just before it.
        sb.append(" select row_count() as ctn;");

        final SqlTable chkTable = CawDs.getSqlResult(sb.toString());

        if(chkTable != null && chkTable.size() > 0)
            return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));

        return 0;
    }
}
