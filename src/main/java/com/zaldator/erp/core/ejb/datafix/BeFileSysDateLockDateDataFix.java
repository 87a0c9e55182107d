/*
 * Replaces two specific stored date values with '1900-01-01 00:00:00' in befile's sysDate and
 * three lock-date columns, using one update per column.
 */
package com.zaldator.erp.core.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;

public class BeFileSysDateLockDateDataFix extends DataFixAdapter {

    @Override
    public int run() {
        StringBuilder sb = new StringBuilder();
        // Each column has its own update, so a row is changed in every column that holds one of
        // the two values.
        sb.append(" UPDATE befile SET sysDate = '1900-01-01 00:00:00' WHERE sysDate = '1989-12-31' OR sysDate = '1989-01-31 00:12:00';");
        sb.append(" UPDATE befile SET lockDate = '1900-01-01 00:00:00' WHERE lockDate = '1989-12-31' OR lockDate = '1989-01-31 00:12:00';");
        sb.append(" UPDATE befile SET lockDateAc = '1900-01-01 00:00:00' WHERE lockDateAc = '1989-12-31' OR lockDateAc = '1989-01-31 00:12:00';");
        sb.append(" UPDATE befile SET lockDateSc = '1900-01-01 00:00:00' WHERE lockDateSc = '1989-12-31' OR lockDateSc = '1989-01-31 00:12:00';");
        // The returned number counts only the lockDateSc update, which is the statement right
        // before row_count().
        sb.append(" select row_count() as ctn;");

        final SqlTable chkTable = CawDs.getSqlResult(sb.toString());

        if(chkTable != null && chkTable.size() > 0)
            return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));

        return 0;
    }
}
