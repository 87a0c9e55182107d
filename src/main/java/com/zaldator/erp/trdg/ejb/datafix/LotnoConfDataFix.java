/*
 * Sets autoAssign to 0 and autoGenLotno to 1 on every mainlotnoconf row with a nonzero id. It
 * returns the ctn read back through ROW_COUNT().
 */
package com.zaldator.erp.trdg.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.logging.CawLog;

public class LotnoConfDataFix extends DataFixAdapter {

    @Override
    public int run() {
        int count = 0;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(" update mainlotnoconf set autoAssign = 0 , autoGenLotno = 1 where id != 0;");
            sb.append(" select row_count() as ctn");

            SqlTable chkTable = CawDs.getSqlResult(sb.toString());
            if (chkTable != null && chkTable.size() > 0) {
                count = ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
            }

        } catch (Exception e) {
            // Unlike fixes that return -1, a failure here is logged and returns 0, the same value
            // as a run that changed nothing.
            CawLog.error(e);
        }
        return count;
    }
}
