/*
 * Marks price origins of the listed kinds as unit-aware by setting considerUnit to 1. It returns
 * the row_count() of that update, or -1 if the batch throws.
 */
package com.zaldator.erp.trdg.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.logging.CawLog;

public class ConsiderUnitDataFix extends DataFixAdapter {

    public ConsiderUnitDataFix() {

    }

    @Override
    public int run() {
        int count = 0;
        try {
            StringBuilder sb;
            sb = new StringBuilder();
            sb.append(" update priceorigin set considerUnit = 1 where origin in ('PRO', 'UPLIST', 'OLDQU', 'VQU', 'SQU', 'SUBPRO');");
            // Rows that already hold 1 are not changed, so a second run may report 0.
            sb.append(" select row_count() as ctn");
            SqlTable chkTable = CawDs.getSqlResult(sb.toString());
            if(chkTable == null || chkTable.size() <= 0) {
            } else {
                count = ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
            }
        } catch(Exception e) {
            CawLog.error(e);
            // -1 separates a failure from an update that changed nothing.
            count = -1;
        }
        return count;
    }

}
