/*
 * Resets groupCoId to 0 on customers and vendors flagged as group companies. Returns the count
 * read back through row_count().
 */
package com.zaldator.erp.core.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;

public class CliGroupCoDataFix extends DataFixAdapter {

    @Override
    public int run() {

        final StringBuilder sql = new StringBuilder();

        sql.append(" update cus set groupCoId = 0 where groupCo = 1; ");
        sql.append(" update ven set groupCoId = 0 where groupCo = 1; ");
        // row_count() refers to the statement run just before it, which here is the ven update.
        sql.append(" select row_count() as ctn");

        final SqlTable chkTable = CawDs.getSqlResult(sql.toString());

        if(chkTable != null && chkTable.size() > 0) {
            // Row 1 holds ctn. A null or empty result falls through to 0.
            return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
        }

        return 0;
    }

}
