/*
 * Marks every virdept row with id above 0 as a business unit by setting isBu to 1, and returns the
 * count read from row_count().
 */
package com.zaldator.erp.core.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;

public class BusinessUnitDataFix extends DataFixAdapter {

    @Override
    public int run() {
        final StringBuilder sb = new StringBuilder();
        sb.append(" update virdept a ");
        sb.append(" set a.isBu = 1 ");
        // Rows with id 0 or less keep their isBu value.
        sb.append(" where a.id > 0;");
        sb.append(" select row_count() as ctn");

        final SqlTable chkTable = CawDs.getSqlResult(sb.toString());

        if(chkTable != null && chkTable.size() > 0)
            return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));

        return 0;
    }
}
