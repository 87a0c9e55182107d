/*
 * Recomputes invup as amount per quantity on the apt, prett and ant detail tables, rounded to each
 * entity's upDeci from tradingfile. It returns row_count() from the batch, 0 for no result, or -1
 * on failure.
 */
package com.zaldator.erp.trdg.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.logging.CawLog;

public class InvupDataFix extends DataFixAdapter {

    public InvupDataFix() {
        
    }

    @Override
    public int run() {
        int count = 0;
        try {
            StringBuilder sb;
            sb = new StringBuilder();
            // qty != 0 keeps zero-quantity lines out of the division and leaves their invup as it
            // was. For example, amt 25 over qty 4 gives 6.25 before rounding.
            sb.append(" update apt a, tradingfile b set a.invup = round(a.amt/ a.qty, b.upDeci) where a.beId = b.beId and a.qty != 0;");
            sb.append(" update prett a, tradingfile b set a.invup = round(a.amt/ a.qty, b.upDeci) where a.beId = b.beId and a.qty != 0;");
            sb.append(" update ant a, tradingfile b set a.invup = round(a.amt/ a.qty, b.upDeci) where a.beId = b.beId and a.qty != 0;");
            // This count covers only the ant update that precedes it.
            sb.append(" select row_count() as ctn");
            SqlTable chkTable = CawDs.getSqlResult(sb.toString());
            if(chkTable == null || chkTable.size() <= 0) {
            } else {
                count = ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
            }
        } catch(Exception e) {
            CawLog.error(e);
            // -1 marks a thrown failure, as distinct from zero changed rows.
            count = -1;
        }
        return count;
    }

}
