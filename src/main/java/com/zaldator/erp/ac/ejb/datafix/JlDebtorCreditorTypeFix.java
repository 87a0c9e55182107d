/*
 * Sets blank debtorType values in t to 'cus' and blank creditorType values to 'ven', and returns a
 * row count read back from the database.
 */
package com.zaldator.erp.ac.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;

public class JlDebtorCreditorTypeFix extends DataFixAdapter {
    @Override
    public int run() {
        StringBuilder sb = new StringBuilder();
        sb.append(" update t set debtorType = 'cus' where debtorType = ''; ");
        sb.append(" update t set creditorType = 'ven' where creditorType = ''; ");
        // Only the creditorType update is counted, since row_count() looks at the statement just
        // before it.
        sb.append(" select row_count() as ctn;");
        SqlTable chkTable = CawDs.getSqlResult(sb.toString());
        if (chkTable != null && chkTable.size() > 0) {
            return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
        } else {
            return 0;
        }
    }
}
