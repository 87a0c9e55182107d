/*
 * Deletes extra proqct rows so that each hId and qcSetId pair keeps only the row with the lowest
 * itemNo.
 */
package com.zaldator.erp.trdg.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.logging.CawLog;

public class ProQctFix extends DataFixAdapter {
    @Override
    public int run() {
        int count = 0;
        try {
            StringBuilder sb = new StringBuilder();
            // Dropping first keeps the create from failing if the table is still there from an
            // earlier run in the same session.
            sb.append(" drop temporary table if exists mx_delete_proqct; ");
            sb.append(" create temporary table mx_delete_proqct ");
            sb.append(" select a.hId, a.qcSetId, min(a.itemNo) as itemNo ");
            sb.append(" from proqct a ");
            sb.append(" group by a.hId, a.qcSetId; ");
            // Adding 0 makes MySQL compare itemNo as a number.
            sb.append(" delete a from proqct a, mx_delete_proqct b where a.hId = b.hId and a.qcSetId = b.qcSetId and a.itemNo + 0 > b.itemNo + 0; ");
            sb.append(" drop temporary table if exists mx_delete_proqct; ");
            sb.append(" select row_count() as ctn; ");
            CawDs.runUpdate(sb.toString());
        } catch (Exception e) {
            CawLog.error(e);
        }
        // Returns 0 in every case, because an exception is only logged.
        return count;
    }
}
