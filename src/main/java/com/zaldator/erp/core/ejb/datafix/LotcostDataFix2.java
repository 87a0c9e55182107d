/*
 * Resets the date fields in lotcost. The row with id 0 gets all three dates set to 1900-01-01.
 * Rows with a nonzero lotnoType get 1900-01-01 for tDate and tranDate and 9999-12-31 for expDate.
 * run returns the sum of both updates' affected-row counts.
 */
package com.zaldator.erp.core.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;

public class LotcostDataFix2  extends DataFixAdapter {
    @Override
    public int run() {
        int count = 0;
        StringBuilder sb = new StringBuilder();
        sb.append(" update lotcost set tDate = '1900-01-01', tranDate = '1900-01-01', expDate = '1900-01-01' where id = 0; ");
        // @ctn1 holds the first count because the second update resets row_count().
        sb.append(" set @ctn1 = row_count(); ");
        sb.append(" update lotcost set tDate = '1900-01-01', tranDate = '1900-01-01', expDate = '9999-12-31' where lotnoType != 0; ");
        // A row with id 0 and a nonzero lotnoType is matched by both updates, so it can appear in
        // both terms of the sum.
        sb.append(" select @ctn1 + row_count() as ctn;");

        SqlTable chkTable = CawDs.getSqlResult(sb.toString());
        if (chkTable != null && chkTable.size() > 0) {
            count = ConvertLib.toInteger(chkTable.getValue(1,"ctn"));
        }

        return count;
    }
}
