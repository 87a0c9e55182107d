/*
 * Clears removeZeroQty on each tradingfile row that has saveWhenZeroQty set, so the two options
 * are never both on. The affected-row count is read back through row_count() as ctn and returned.
 * On any exception the error is logged and 0 is returned.
 */
package com.zaldator.erp.trdg.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.logging.CawLog;

public class TradingFileDataFix3 extends DataFixAdapter {

    @Override
    public int run() {
        try {
            StringBuilder sb = new StringBuilder();

            sb.append(" update tradingfile set removeZeroQty = 0 where saveWhenZeroQty = 1;");

            sb.append(" select row_count() as ctn");

            SqlTable chkTable = CawDs.getSqlResult(sb.toString());
            if (null != chkTable && chkTable.size() > 0) {
                return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
            }

        } catch (Exception e) {
            CawLog.error(e);
        }
        return 0;
    }
}
