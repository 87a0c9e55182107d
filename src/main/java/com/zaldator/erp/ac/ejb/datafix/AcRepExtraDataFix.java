/*
 * Deletes acrepextprd rows whose include flag is 0 and returns the deleted count taken from
 * row_count().
 */
package com.zaldator.erp.ac.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.logging.CawLog;

public class AcRepExtraDataFix extends DataFixAdapter {
    @Override
    public int run() {
        int count = 0;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(" delete from acrepextprd where include = 0;");
            sb.append(" select row_count() as ctn;");

            SqlTable chkTable = CawDs.getSqlResult(sb.toString());
            if (chkTable != null && chkTable.size() > 0) {
                return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
            }


        } catch (Exception e) {
            CawLog.error(e);
        }
        return count;
    }
}
