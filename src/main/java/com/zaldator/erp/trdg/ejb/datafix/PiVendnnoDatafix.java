/*
 * Fills blank venDnNo values on apt lines from their source documents. Lines from 'an' take the
 * matching ant line's number, matched by header, product and lot, or the mainan header's number
 * when the line's number is blank. Lines from 'asi' take mainasi's non-blank number. Both updates
 * go in one batch; run returns the second update's row_count, 0 with no result, or -1 on error.
 */
package com.zaldator.erp.trdg.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.logging.CawLog;

public class PiVendnnoDatafix extends DataFixAdapter {
    @Override
    public int run() {
        int count = 0;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(" update apt a, ant b, mainan c ");
            // Example: an ant line with blank venDnNo under a header with venDnNo 'X' writes 'X'.
            sb.append(" set a.venDnNo = case when b.venDnNo <> '' then b.venDnNo else c.venDnNo end ");
            // Only blank targets are filled, so a rerun leaves values already set unchanged.
            sb.append(" where a.venDnNo = '' and a.sourceType = 'an' and a.sourceId = c.id ");
            sb.append(" and b.hId = c.id and a.proId = b.proId and a.sourceLot = b.lot;");

            sb.append(" update apt a, mainasi b set a.venDnNo = b.venDnNo where a.venDnNo = '' ");
            sb.append(" and a.sourceType = 'asi' and a.sourceId = b.id and b.venDnNo <> '';");

            sb.append(" select row_count() as ctn");

            final SqlTable chkTable = CawDs.getSqlResult(sb.toString());
            if( chkTable == null || chkTable.size() <= 0) { return count;  }
            return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
        } catch (Exception e) {
            CawLog.error(e);
            return -1;
        }
    }
}
