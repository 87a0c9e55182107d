/*
 * Normalizes accounting-period rows in beperiod with one SQL batch and returns the row count read
 * from the trailing row_count() select.
 */
package com.zaldator.erp.core.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;

public class AccPeriodResetDataFix extends DataFixAdapter {

    @Override
    public int run() {
        StringBuilder sb = new StringBuilder();
        // Order matters: enabling monthly first makes a 'udf' row with both flags 0 become
        // 'monthly', and a 'udf' row with both flags 1 becomes 'monthly' and then no longer
        // matches the weekly update.
        sb.append(" update beperiod a");
        sb.append(" set monthlyEnable = 1");
        sb.append(" where monthlyEnable = 0 AND weeklyEnable = 0; ");
        sb.append(" update beperiod a");
        sb.append(" set accPrdType = 'monthly' ");
        sb.append(" where accPrdType = 'udf' and monthlyEnable = 1 ; ");
        sb.append(" update beperiod a");
        sb.append(" set accPrdType = 'weekly' ");
        sb.append(" where accPrdType = 'udf' and weeklyEnable = 1 ; ");
        // row_count() reports only the statement just before it, so the returned number counts
        // only the weekly update.
        sb.append(" select row_count() as ctn;");

        final SqlTable chkTable = CawDs.getSqlResult(sb.toString());

        if(chkTable != null && chkTable.size() > 0)
            return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));

        return 0;
    }
}
