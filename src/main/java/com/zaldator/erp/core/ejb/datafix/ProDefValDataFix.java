/*
 * Runs in the After_Db_StruFix range and replaces zero limits in proco with large ceiling values.
 * Where maxUc is 0 it becomes 99999999.99999999, and where maxAvail is 0 it becomes
 * 99999999999999.99. run returns the total rows changed by both updates.
 */
package com.zaldator.erp.core.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFix;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;

public class ProDefValDataFix  extends DataFixAdapter {

    @Override
    public DataFix.RangeType getRange() {
        return DataFix.RangeType.After_Db_StruFix;
    }

    @Override
    public int run() {
        StringBuilder sb = new StringBuilder();
        int count = 0;
        sb.append(" update proco set maxUc = 99999999.99999999 where maxUc = 0; ");
        // @ctn1 keeps the first update's count because the second update overwrites row_count().
        sb.append(" set @ctn1 = row_count(); ");
        sb.append(" update proco set maxAvail = 99999999999999.99 where maxAvail = 0; ");
        // Example: 3 rows fixed for maxUc and 5 for maxAvail return 8.
        sb.append(" select @ctn1 + row_count() as ctn; ");
        SqlTable chkTable = CawDs.getSqlResult(sb.toString());
        if(chkTable != null && chkTable.size() > 0){
            count = ConvertLib.toInteger(chkTable.getValue(1,"ctn"));
        }
        return count;
    }
}
