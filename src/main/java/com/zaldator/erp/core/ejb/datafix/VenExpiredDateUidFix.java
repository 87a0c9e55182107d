/*
 * For expired vendors with no expiredUid, copies lastModifyDate and lastModifyUid into expiredDate
 * and expiredUid. It returns the affected row count, read through row_count() in the same batch,
 * or 0 when no result comes back.
 */
package com.zaldator.erp.core.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;

public class VenExpiredDateUidFix extends DataFixAdapter {

    public int run() {
        StringBuilder sb = new StringBuilder();
        sb.append(" update ven set expiredDate = lastModifyDate, expiredUid = lastModifyUid where expired = 1 and expiredUid = 0; ");
        sb.append(" select row_count() as ctn;");

        SqlTable chkTable = CawDs.getSqlResult(sb.toString());
        if (chkTable != null && chkTable.size() > 0){
            return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
        }
        return 0;
    }
}
