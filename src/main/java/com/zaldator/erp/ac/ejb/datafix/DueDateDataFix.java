/*
 * Raises any cpDate that falls before its tDate up to tDate in mainartran, mainarini, mainaptran
 * and mainapini, all in one batch.
 */
package com.zaldator.erp.ac.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;

public class DueDateDataFix extends DataFixAdapter {
    public int run() {
        final StringBuilder sb = new StringBuilder();
        sb.append(" update mainartran set cpDate = tDate where cpDate < tDate;");
        sb.append(" update mainarini set cpDate = tDate where cpDate < tDate;");
        sb.append(" update mainaptran set cpDate = tDate where cpDate < tDate;");
        sb.append(" update mainapini set cpDate = tDate where cpDate < tDate;");

        // ctn is row_count() of the mainapini update alone, and run returns 0 when no row comes
        // back.
        sb.append(" select row_count() as ctn;");
        SqlTable chkTable = CawDs.getSqlResult(sb.toString());
        if (chkTable != null && chkTable.size() > 0) {
            return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
        }
        return 0;
    }
}
