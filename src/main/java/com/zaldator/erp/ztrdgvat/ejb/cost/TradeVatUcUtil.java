/*
 * Looks up a base unit cost for the product, unit and transaction date in the first row of the
 * given table by calling the getTradeVatBaseUc procedure in the business entity's domestic
 * currency. It returns 0 when the option is not handled or the call returns no usable value.
 */
package com.zaldator.erp.ztrdgvat.ejb.cost;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.Date;

public class TradeVatUcUtil {

    public double getBaseUc(String ucOption, Long beId, SqlTable myTable) {
        double retValue = 0;
        // Only the options "an" and "pi" reach the procedure; any other option returns 0 without
        // running a query.
        if (MacUtil.isIn(ucOption, new String[]{"an", "pi"})) {

            Long proId = myTable.getLong(1, "proId");
            Long unitId = myTable.getLong(1, "unitId");
            String tranDate = DateLib.dateToString((Date) myTable.getValue(1, "tranDate"));
            Long curId = MacUtil.getDomCurId(beId);
            Double rate = 1D;
            String sql = "CALL getTradeVatBaseUc " + "("
                    + beId + ", " + proId + ", " + unitId + "," + curId + ", "
                    + rate + ", " + "'" + tranDate + "'" + ", " + "'" + ucOption + "'"
                    + ")";
            
            MacQuery query = new MacQuery(sql);
            query.setPrintSql(false);
            SqlTable price = CawDs.getSqlResult(query);

            // An empty result, or one without a basicUc column, leaves the 0 default; otherwise
            // the first row's value is returned.
            if (price != null && price.size() > 0 && price.isFieldExist("basicUc")) {
                retValue = price.getDouble(1, "basicUc");
            }
        }
        return retValue;
    }
}
