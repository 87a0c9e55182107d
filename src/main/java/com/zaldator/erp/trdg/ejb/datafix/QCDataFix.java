/*
 * Makes defect, mrb and qcplan codes shared across entities. Each row with a non-zero beId gets
 * '-' and that beId appended to its code and then has its beId set to 0. sharecontrol then marks
 * the three code types as not separate.
 */
package com.zaldator.erp.trdg.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.logging.CawLog;

public class QCDataFix extends DataFixAdapter {
    @Override
    public int run() {
        int count = 0;
        try {
            StringBuilder sb = new StringBuilder();
            // MySQL applies SET assignments left to right, so CONCAT reads the old beId before it
            // is zeroed: code 'D1' with beId 5 becomes 'D1-5' with beId 0.
            sb.append(" update defect set `code` = CONCAT(`code`,'-',beId), beId = 0 where beId != 0;");
            sb.append(" update mrb set `code` = CONCAT(`code`,'-',beId), beId = 0 where beId != 0;");
            sb.append(" update qcplan set `code` = CONCAT(`code`,'-',beId), beId = 0 where beId != 0;");
            sb.append(" update sharecontrol set separate = 0 where `code` in ('defect', 'mrb', 'qcplan');");
            // row_count() covers only the sharecontrol update before it.
            sb.append(" select row_count() as ctn");

            final SqlTable chkTable = CawDs.getSqlResult(sb.toString());

            if( chkTable == null || chkTable.size() <= 0){ return count; }

            return ConvertLib.toInteger(chkTable.getValue(1,"ctn"));
        } catch (Exception e) {
            CawLog.error(e);
            return -1;
        }

    }
}
