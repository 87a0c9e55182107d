/*
 * Backfills sTranId and sTranType on maindrini and maindpini rows whose sTranId is still 0 or
 * below, taking the id from the first source column that is set. The updates for sjobId and
 * spjobId are added only when a probe of maindpini finds those columns.
 */
package com.zaldator.erp.ac.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;

public class IniSTranIdFix extends DataFixAdapter {
    @Override
    public int run() {
        StringBuilder sb = new StringBuilder();
        sb.append(" update maindrini set sTranId = sorId, sTranType = 'oldso' where sorId > 0 and sTranId <= 0; ");
        // Each update touches only rows whose sTranId is still at most 0, so the earliest matching
        // column wins. For example, a row with orderId 5 and sjobId 7 gets sTranId 5 and type
        // 'po'.
        sb.append(" update maindpini set sTranId = orderId, sTranType = 'po' where orderId > 0 and sTranId <= 0; ");

        // Empty result set, only used to check which optional columns exist
        SqlTable maindpini = CawDs.getSqlResult("select * from maindpini where 1 = 2;");
        // A null probe result skips both optional updates.
        if (maindpini != null && maindpini.isFieldExist("sjobId")) {
            sb.append(" update maindpini set sTranId = sjobId, sTranType = 'pdcoreSjob' where sjobId > 0 and sTranId <= 0; ");
        }
        if (maindpini != null && maindpini.isFieldExist("spjobId")) {
            sb.append(" update maindpini set sTranId = spjobId, sTranType = 'prodSpjob' where spjobId > 0 and sTranId <= 0; ");
        }

        // row_count() counts only the last update in the batch, so the returned number covers that
        // statement alone.
        sb.append(" select row_count() as ctn;");
        SqlTable chkTable = CawDs.getSqlResult(sb.toString());
        if (chkTable != null && chkTable.size() > 0) {
            return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
        } else {
            return 0;
        }
    }
}
