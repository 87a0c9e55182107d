/*
 * Fills blank footerKey values on exstkt and exstkint with each row's itemNo. It returns
 * row_count() from the batch, 0 for no result, or -1 if it throws.
 */
package com.zaldator.erp.trdg.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.logging.CawLog;

public class ExstkFooterKeyDatafix extends DataFixAdapter {

    public ExstkFooterKeyDatafix() {

    }

    @Override
    public int run() {
        int count = 0;
        try {
            StringBuilder sb;
            sb = new StringBuilder();
            // Only rows whose footerKey is the empty string are filled, so keys already set
            // survive a rerun.
            sb.append(" update exstkt set footerKey = itemNo where footerKey = ''; ");
            sb.append(" update exstkint set footerKey = itemNo where footerKey = ''; ");
            // row_count() here reflects only the exstkint update just above it.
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
