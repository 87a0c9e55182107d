/*
 * Sets each progress row's sequence from its code, left-padded with zeros to two characters. It
 * returns the updated row count or -1 on error.
 */
package com.zaldator.erp.crm.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.logging.CawLog;

public class ProgressSeqDataFix extends DataFixAdapter {
    @Override
    public int run() {
        int count = 0;
        try {
            StringBuilder sb = new StringBuilder();

            // For example, code "5" becomes "05". MySQL LPAD cuts longer codes, so "123" becomes
            // "12". Rows with id 0 are skipped.
            sb.append(" update crmprogress set sequence = LPAD(code, 2, '0') where id != 0;");
            sb.append(" select row_count() as ctn;");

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
