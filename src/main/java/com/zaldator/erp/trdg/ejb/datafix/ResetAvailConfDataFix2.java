/*
 * Restores qtyTypeId references from the datafix_204376 history table that ResetAvailConfDataFix
 * writes, running in the After_Jboss_Sync range. Each distinct table name in the history drives
 * one restoreQtyType call. ComStockUtil.resetComStock then runs once, and only when the history
 * had rows.
 */
package com.zaldator.erp.trdg.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFix;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.erp.trdg.ejb.checker.ComStockUtil;
import com.zaldator.logging.CawLog;

public class ResetAvailConfDataFix2 extends DataFixAdapter {

    @Override
    public DataFix.RangeType getRange() {
        return DataFix.RangeType.After_Jboss_Sync;
    }

    @Override
    public int run() {
        StringBuilder sb = new StringBuilder();
        sb.append(" select distinct tableName");
        sb.append(" from datafix_204376");
        SqlTable chkTable = CawDs.getResult(sb.toString());

        if (chkTable != null && chkTable.size() > 0) {
            for (int rec : chkTable) {
                restoreQtyType(chkTable.getValueStr(rec, "tableName"));
            }
            ComStockUtil.resetComStock();
        }
        return 0;
    }

    /**
     * Sets qtyTypeId on each row whose id is saved for this table to the qtytype whose code equals
     * the saved, possibly renamed, code. Rows with no matching code keep their current value. A
     * failure is logged and the next table still runs.
     */
    public void restoreQtyType(String tableName) {
        StringBuilder sb = new StringBuilder();
        sb.append(" update " + tableName + " a, qtytype b, datafix_204376 c");
        sb.append(" set a.qtyTypeId = b.id");
        sb.append(" where a.id = c.tranId");
        sb.append(" and c.tableName = '" + tableName + "'");
        sb.append(" and c.qtyCode = b.`code`");
        sb.append(" and a.id != 0");

        try {
            CawDs.runUpdate(sb.toString());
        } catch (Exception e) {
            CawLog.error(e.getMessage());
        }
    }
}
