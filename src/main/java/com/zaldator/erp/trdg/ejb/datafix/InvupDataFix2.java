/*
 * Recomputes invup on apt, prett and ant from price, quantity and discount rather than from the
 * stored amount. It joins mainstkconf for ucDeci and befile for two entity switches. It returns
 * row_count() of the final statement, 0 for no result, or -1 when the batch throws.
 */
package com.zaldator.erp.trdg.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.logging.CawLog;

public class InvupDataFix2 extends DataFixAdapter {

    public InvupDataFix2() {

    }

    @Override
    public int run() {
        int count = 0;
        try {
            StringBuilder sb;
            sb = new StringBuilder();
            // The price is preTaxUp when useVatItem is 1, otherwise up. The quantity is qty1 when
            // enableBuyXGetY is 1, otherwise qty. For example, up 10, qty1 8, qty 10 and disc 5
            // give 10 * 8 * 0.95 / 10 = 7.6.
            sb.append(" update apt a, mainstkconf b, befile c set a.invup = round(if(c.useVatItem = 1, a.preTaxUp, a.up) * if(c.enableBuyXGetY = 1, a.qty1, a.qty) * (1 - a.disc / 100) / a.qty, b.ucDeci) where a.beId = b.beId and a.beId = c.beId and a.qty != 0;");
            sb.append(" update prett a, mainstkconf b, befile c set a.invup = round(if(c.useVatItem = 1, a.preTaxUp, a.up) * if(c.enableBuyXGetY = 1, a.qty1, a.qty) * (1 - a.disc / 100) / a.qty, b.ucDeci) where a.beId = b.beId and a.beId = c.beId and a.qty != 0;");
            sb.append(" update ant a, mainstkconf b, befile c set a.invup = round(if(c.useVatItem = 1, a.preTaxUp, a.up) * if(c.enableBuyXGetY = 1, a.qty1, a.qty) * (1 - a.disc / 100) / a.qty, b.ucDeci) where a.beId = b.beId and a.beId = c.beId and a.qty != 0;");
            // Only the ant update's count reaches the caller.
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
