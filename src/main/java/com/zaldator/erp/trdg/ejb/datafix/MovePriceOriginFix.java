/*
 * Deletes the priceorigin rows that are tied through hId and footerKey to moduleorigin rows of
 * module move. It then sets displayPrice to 0 on those moduleorigin rows and returns the ctn read
 * back, or -1 on an exception.
 */
package com.zaldator.erp.trdg.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.logging.CawLog;

public class MovePriceOriginFix extends DataFixAdapter {

    @Override
    public int run() {
        int count = 0;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(" delete a from priceorigin a, moduleorigin b where a.hId = b.hId and a.footerKey = b.footerKey and b.module = 'move'; ");
            sb.append(" update moduleorigin a set a.displayPrice = 0 where a.module = 'move'; ");
            // ROW_COUNT() here reports the moduleorigin update, not the delete before it.
            sb.append(" select row_count() as ctn");
            SqlTable chkTable = CawDs.getSqlResult(sb.toString());
            if (chkTable != null && chkTable.size() > 0) {
                count = ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
            }

        } catch (Exception e) {
            CawLog.error(e);
            count = -1;
        }
        return count;
    }
}
