/*
 * Renames mymess message codes that start with ce01_lotno so that they use ce01_trdg instead. It
 * returns the count read back, or 0 when it fails.
 */
package com.zaldator.erp.trdg.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.logging.CawLog;

public class LotnoDataFix extends DataFixAdapter {

    @Override
    public int run() {
        int count = 0;
        try {
            StringBuilder sb = new StringBuilder();
            // replace() swaps every occurrence in the code, so ce01_lotno_err becomes
            // ce01_trdg_err. An underscore in LIKE matches any one character, so the filter can
            // match slightly more than the literal prefix.
            sb.append(" update mymess set `code` = replace(`code`, 'ce01_lotno', 'ce01_trdg') where `code` like 'ce01_lotno%';");
            sb.append(" select row_count() as ctn");

            SqlTable chkTable = CawDs.getSqlResult(sb.toString());
            if (chkTable != null && chkTable.size() > 0) {
                count = ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
            }

        } catch (Exception e) {
            CawLog.error(e);
        }
        return count;
    }
}
