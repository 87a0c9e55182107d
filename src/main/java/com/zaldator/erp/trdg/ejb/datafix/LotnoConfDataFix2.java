/*
 * Clears newLotno in lotnoconf for the five listed modules in one batch. It returns the ctn that
 * ROW_COUNT() reports for that update, or 0 when nothing is read back.
 */
package com.zaldator.erp.trdg.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.logging.CawLog;

/**
 * Turns off the new lot number option for the listed modules.
 */
public class LotnoConfDataFix2 extends DataFixAdapter {

    @Override
    public int run() {
        int count = 0;
        try {
            StringBuilder sb = new StringBuilder();
            // Rows of any module outside the list are not matched and keep their newLotno.
            sb.append(" update lotnoconf set newLotno = 0 where module in ('defstkreg', 'exstk', 'exstkin', 'dstn', 'ru');");
            sb.append(" select row_count() as ctn");

            SqlTable chkTable = CawDs.getSqlResult(sb.toString());
            if (chkTable != null && chkTable.size() > 0) {
                count = ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
            }

        } catch (Exception e) {
            // A failure is logged and returns 0, so it cannot be told apart from a run that
            // changed nothing.
            CawLog.error(e);
        }
        return count;
    }
}
