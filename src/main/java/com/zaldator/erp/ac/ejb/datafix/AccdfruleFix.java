/*
 * Fills an empty sourceAccMapping with 'ce01Module;id;' on two accdfrule rule types, the arTran
 * deposit-credit and apTran deposit-debit rules, and returns the number of rows changed.
 */
package com.zaldator.erp.ac.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;

public class AccdfruleFix extends DataFixAdapter {

    @Override
    public int run() {
        StringBuilder sb = new StringBuilder();
        // 更新 accdfrule 中的 sourceAccMapping
        sb.append(" update accdfrule set sourceAccMapping = 'ce01Module;id;' where (module, ruleType) in (('arTran', 'arTran_arAcc_deposit_credit'), ('apTran', 'apTran_apAcc_deposit_debit')) and sourceAccMapping =  ''; ");

        // Rows that already hold a mapping are skipped, so a rerun returns 0.
        sb.append(" select row_count() as ctn;");

        SqlTable chkTable = CawDs.getSqlResult(sb.toString());
        if (chkTable != null && chkTable.size() > 0) {
            return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
        }
        return 0;
    }
}
