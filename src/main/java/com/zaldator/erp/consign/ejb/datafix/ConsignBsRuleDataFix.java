/*
 * Rewrites overDelivery business-rule formulas in the dn, siso and sret modules so they reference
 * [consignCoQty] instead of [soQty], and returns the number of rules changed.
 */
package com.zaldator.erp.consign.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;

public class ConsignBsRuleDataFix extends DataFixAdapter {
    @Override
    public int run() {
        StringBuilder sb = new StringBuilder();
        sb.append(" update bsrulet");
        sb.append(" set formula = REPLACE(formula, '[soQty]', '[consignCoQty]')");
        sb.append(" where module in ('dn', 'siso', 'sret')");
        sb.append(" and bsRule like '%overDelivery%'");
        // Only formulas containing the token are touched, and MySQL LIKE treats the brackets as
        // plain characters.
        sb.append(" and formula like '%[soQty]%'");
        sb.append(";");
        sb.append(" select row_count() as ctn");

        SqlTable chkTable = CawDs.getSqlResult(sb.toString());
        if (chkTable != null && chkTable.size() > 0) {
            return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
        }
        return 0;
    }
}
