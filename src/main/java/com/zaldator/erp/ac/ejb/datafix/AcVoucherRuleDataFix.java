/*
 * Repoints voucher rule field mappings so that each accdfrulefieldmap row whose sourceField is
 * aiCusId or aiVenId uses AIId instead. It returns the changed-row count from row_count(), or 0
 * when no result table comes back.
 */
package com.zaldator.erp.ac.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;

public class AcVoucherRuleDataFix extends DataFixAdapter {

    @Override
    public int run() {
        StringBuilder sb = new StringBuilder();
        sb.append(" update accdfrulefieldmap set sourceField = 'AIId' where sourceField in ('aiCusId', 'aiVenId');");
        sb.append(" select row_count() as ctn;");

        SqlTable chkTable = CawDs.getSqlResult(sb.toString());
        if (chkTable != null && chkTable.size() > 0) {
            return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
        }
        return 0;
    }
}
