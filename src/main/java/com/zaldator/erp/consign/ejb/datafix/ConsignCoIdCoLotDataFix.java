/*
 * Back-fills the originating consignment order id and lot (coId, coLot), first on consignment
 * delivery lines and then on return lines, and returns the row count, 0 when no result comes back,
 * or -1 after logging an exception.
 */
package com.zaldator.erp.consign.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.logging.CawLog;

public class ConsignCoIdCoLotDataFix extends DataFixAdapter {
    @Override
    public int run() {
        int count = 0;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(" update consigncdnt set coId = sourceId, coLot = sourceLot  where sourceType = 'consignCo';");

            // Lines sourced from aso and qc inherit the source of the line they point to, but only
            // when that line came from a consignment order; matching uses header, product and lot.
            sb.append(" update consigncdnt a, asot b");
            sb.append(" set a.coId = b.sourceId, a.coLot = b.sourceLot");
            sb.append(" where a.sourceType = 'aso' and b.sourceType = 'consignCo'");
            sb.append(" and a.sourceId = b.hId and a.proId = b.proId and a.sourceLot = b.lot");
            sb.append(";");

            sb.append(" update consigncdnt a, qct b");
            sb.append(" set a.coId = b.sourceId, a.coLot = b.sourceLot");
            sb.append(" where a.sourceType = 'qc' and b.sourceType = 'consignCo'");
            sb.append(" and a.sourceId = b.hId and a.proId = b.proId and a.sourceLot = b.lot");
            sb.append(";");

            // This must run after the delivery updates, because return lines copy coId and coLot
            // from delivery lines.
            sb.append(" update consigncsrt a, consigncdnt b");
            sb.append(" set a.coId = b.coId, a.coLot = b.coLot");
            sb.append(" where a.sourceType = 'consignCdn'");
            sb.append(" and a.sourceId = b.hId and a.proId = b.proId and a.sourceLot = b.lot");
            sb.append(";");

            // row_count() counts only the return-line update just before it.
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
