/*
 * Points every stockconf row with a nonzero id at the dualUnitId and dualQty fields, for both
 * stock and lot number dual units. It returns the count that runUpdate reports.
 */
package com.zaldator.erp.trdg.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.logging.CawLog;

public class DualUnitFieldFix extends DataFixAdapter {

    @Override
    public int run() {
        StringBuilder sb;
        int count = 0;
        sb = new StringBuilder();
        sb.append(" update stockconf");
        sb.append(" set dualUnitFieldName = 'dualUnitId',");
        sb.append("  	 dualQtyFieldName = 'dualQty',");
        sb.append("  	 lotnoDualUnitFieldName = 'dualUnitId',");
        sb.append("  	 lotnoDualQtyFieldName = 'dualQty'");
        sb.append(" where id != 0");

        try {
            // If the update throws, the error is logged and 0 is returned, the same as when no row
            // changed.
            count = CawDs.runUpdate(sb.toString());
        } catch (Exception e) {
            CawLog.error(e);
        }
        return count;
    }

}
