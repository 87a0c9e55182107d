/*
 * Writes one corecord row for each consignment delivery line and each return line. Each row
 * carries the line's header module and id as tranType and tranId, plus its product, lot, order and
 * source references. Returns the row count, 0 when no result comes back, or -1 after a logged
 * exception.
 */
package com.zaldator.erp.consign.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.logging.CawLog;

public class ConsignCoIdCoLotDataFix2 extends DataFixAdapter {
    @Override
    public int run() {
        int count = 0;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(" insert into corecord(tranType, tranId, proId, lot, coId, coLot, sourceType, sourceId, sourceLot)");
            sb.append(" select b.ce01Module, b.id, a.proId, a.lot, a.coId, a.coLot, a.sourceType, a.sourceId, a.sourceLot");
            sb.append(" from consigncdnt a, consignmaincdn b");
            sb.append(" where a.hId = b.id");
            sb.append(";");

            // Applies the same column mapping as the delivery insert to return lines and their
            // headers.
            sb.append(" insert into corecord(tranType, tranId, proId, lot, coId, coLot, sourceType, sourceId, sourceLot)");
            sb.append(" select b.ce01Module, b.id, a.proId, a.lot, a.coId, a.coLot, a.sourceType, a.sourceId, a.sourceLot");
            sb.append(" from consigncsrt a, consignmaincsr b");
            sb.append(" where a.hId = b.id");
            sb.append(";");

            // row_count() counts only the rows added by the return-line insert directly before it,
            // not the delivery-line insert.
            sb.append(" select row_count() as ctn");

            SqlTable chkTable = CawDs.getSqlResult(sb.toString());
            if (chkTable != null && chkTable.size() > 0) {
                return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
            }
        } catch (Exception e) {
            CawLog.error(e);
            count = -1;
        }
        return count;
    }
}
