/*
 * Sets isPostPl to 1 on the accprd periods tied to each befile row that has a postPlAccPrdId, and
 * returns how many rows changed.
 */
package com.zaldator.erp.ac.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;

public class AccprdDataFix extends DataFixAdapter {

    @Override
    public int run() {

        StringBuilder sb = new StringBuilder();
        // befile joins its beperiod on beId, and accprd joins on hId and accPrdType. A period is
        // flagged when its startDate is on or after postPlDate and its id is at least
        // postPlAccPrdId.
        sb.append(" update befile a, beperiod b, accprd c ");
        sb.append(" set c.isPostPl = 1");
        sb.append(" where a.postPlAccPrdId > 0");
        sb.append(" \tand a.beId = b.beId");
        sb.append(" \tand b.id = c.hId");
        sb.append(" \tand b.accPrdType = c.accPrdType");
        sb.append(" \tand a.postPlDate >= c.startDate");
        sb.append(" \tand a.postPlAccPrdId >= c.id;");
        sb.append(" select row_count() ctn;");

        // The row_count() select supplies the ctn column read below.
        SqlTable chkTable = CawDs.getSqlResult(sb.toString());
        if (chkTable != null && chkTable.size() > 0) {
            return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
        }
        return 0;
    }
}
