/*
 * Resets sizeFrom from 2 to 0 on fullqc rows whose itemNo equals the padded value shown. It
 * returns the changed row count, 0 when no result comes back, or -1 on failure.
 */
package com.zaldator.erp.trdg.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.logging.CawLog;

public class FullqcFix extends DataFixAdapter {

    public FullqcFix() {

    }

    @Override
    public int run() {
        int count = 0;
        try {
            StringBuilder sb;
            sb = new StringBuilder();
            // itemNo is compared including its leading spaces, so an unpadded '1' would not match.
            sb.append(" update fullqc set sizeFrom = 0 where sizeFrom = 2 and itemNo = '     1'; ");
            sb.append(" select row_count() as ctn");
            SqlTable chkTable = CawDs.getSqlResult(sb.toString());
            if(chkTable == null || chkTable.size() <= 0) {
            } else {
                count = ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
            }
        } catch(Exception e) {
            CawLog.error(e);
            count = -1;
        }
        return count;
    }

}
