/*
 * Fills availQty with the available level that the stock EJB returns for the row's beId and proId,
 * as at the dateAsAt argument. init picks the first cached availability type flagged sysUse. If
 * there is none, availTypeId stays 0 and pass writes nothing.
 */
package com.zaldator.erp.trdg.ejb.query;

import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.formula.FormulaReturnType;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.query.QueryRowHandler;
import com.zaldator.core.share.udf.FormulaLib;
import com.zaldator.erp.trdg.ejb.checker.TradeCheckUtil;

public class AvailQtyQueryHandler extends QueryRowHandler {

    /**
     * Zero stands for no sysUse type found, and pass checks for a value above 0 before calling the
     * EJB.
     */
    Long availTypeId = 0L;
    /**
     * This max-date default holds only until init replaces it with the converted dateAsAt
     * argument.
     */
    String asAt = DateLib.dateToString(DateLib.getMaxDate());

    @Override
    protected void init() {
        SqlTable availTypeTable = (SqlTable) CawCache.getObject("erp_availType", 0L);
        if (availTypeTable != null && availTypeTable.size() > 0) {
            for (int rec = 1; rec <= availTypeTable.size(); rec++) {
                // The first sysUse row wins because of the break, so later sysUse rows are
                // ignored.
                if (availTypeTable.getBoolean(rec,  "sysUse")) {
                    availTypeId = availTypeTable.getLong(rec, "id");
                    break;
                }
            }
        }
        asAt = FormulaLib.convert(getArgMap().get("dateAsAt"), FormulaReturnType.DATE);
    }

    @Override
    protected boolean pass(SqlTable rowData) {
        if (rowData.isFieldExist("availQty")
                && availTypeId > 0) {

            SqlTable avail = TradeCheckUtil.getStockEJB().viewAvailLvl(rowData.getLong(1, "beId"),
                    rowData.getLong(1, "proId"), 0l, "", asAt, availTypeId, false);
            // Only the avail value of the first result row is used, and an empty result leaves
            // availQty as queried.
            if (avail != null && avail.size() > 0) {
                rowData.setValue(1, "availQty", avail.getValueNum(1, "avail"));
            }
        }
        return true;
    }
}
