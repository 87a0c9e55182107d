/*
 * Looks up a base unit cost for the product, unit and transaction date in the first row of the
 * given table. It does so by calling the getTradeBaseUc procedure with the entity's domestic
 * currency and a rate of 1.0.
 */
package com.zaldator.erp.trdg.ejb.util.cost;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.Date;

public class TradeUcUtil {
    public double getBaseUc(String ucOption, Long beId, SqlTable myTable) {
        double retValue = 0;
        // Any option outside these six returns 0 without running a query.
        if (MacUtil.isIn(ucOption, new String[]{"pro", "an", "pi", "dn", "siso", "os"})) {
            Long proId = myTable.getLong(1, "proId");
            Long unitId = myTable.getLong(1, "unitId");
            String tranDate = DateLib.dateToString((Date) myTable.getValue(1, "tranDate"));
            Long curId = MacUtil.getDomCurId(beId);
            Double rate = 1.0;
            String sql = "CALL getTradeBaseUc (" + beId + ", " + proId + ", " + unitId + "," + curId + ", " + rate + ", '" + tranDate + "', '" + ucOption + "')";
            MacQuery query = new MacQuery(sql);
            query.setPrintSql(false);
            SqlTable price = CawDs.getSqlResult(query);
            // A missing result, an empty result or a result without a basicUc column also leaves
            // the value at 0.
            if (price != null && price.size() > 0 && price.isFieldExist("basicUc")) {
                retValue = price.getDouble(1, "basicUc");
            }
        }
        return retValue;
    }
}
