/*
 * Copies chacc slmId links into paymentaccount, then clears slmId on all chacc rows, and returns
 * the count from the clearing update.
 */
package com.zaldator.erp.core.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;

public class ChaccDataFix2 extends DataFixAdapter {

    @Override
    public int run() {
        final StringBuilder buf = new StringBuilder();

        buf.append(" insert into paymentaccount(hId, coaSetId, accId)");
        buf.append(" select a.slmId, a.coaSetId, min(a.id) as id ");
        buf.append(" from chacc a ");
        buf.append(" where a.slmId != 0 and not exists(select 1 from paymentaccount b where a.slmId = b.hId and a.coaSetId = b.coaSetId)");
        // One row is inserted per slmId and coaSetId pair, using the lowest chacc id as accId;
        // pairs already in paymentaccount are skipped. Example: ids 7 and 9 sharing slmId 3 in
        // coaSet 1 insert (3, 1, 7).
        buf.append(" group by a.slmId, a.coaSetId;");
        // This must follow the insert, which reads slmId before it is zeroed.
        buf.append(" update chacc set slmId = 0;");
        buf.append(" select row_count() as ctn;");

        final SqlTable chkTable = CawDs.getSqlResult(buf.toString());

        if(chkTable != null && chkTable.size() > 0)
            return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));

        return 0;
    }
}
