/*
 * Deletes bsflow links between the listed source and target modules in one SQL batch. It returns
 * the number of rows removed, 0 when no result comes back, or -1 if the batch throws.
 */
package com.zaldator.erp.trdg.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.logging.CawLog;

public class BsflowDataFix extends DataFixAdapter {

    public BsflowDataFix() {

    }

    @Override
    public int run() {
        int count = 0;
        try {
            StringBuilder sb;
            sb = new StringBuilder();
            sb.append(" delete from bsflow where (srcModuleName in ('aso', 'qc') and tarModuleName = 'sret') or (srcModuleName = 'vqu' and tarModuleName = 'pret'); ");
            // row_count() reports the rows affected by the statement just before it, so it must
            // stay directly after the delete.
            sb.append(" select row_count() as ctn");
            SqlTable chkTable = CawDs.getSqlResult(sb.toString());
            if(chkTable == null || chkTable.size() <= 0) {
            } else {
                count = ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
            }
        } catch(Exception e) {
            CawLog.error(e);
            // -1 tells a failed run apart from a run that removed zero rows.
            count = -1;
        }
        return count;
    }

}
