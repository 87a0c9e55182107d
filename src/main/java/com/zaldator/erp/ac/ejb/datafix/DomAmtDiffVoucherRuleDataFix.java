/*
 * Finds accdfrule rows whose domAmtFormula mentions domAmtDiff while amtFormula and curFieldName
 * are empty. It saves their id, hId and formula into datafix_203015, then copies domAmtFormula
 * into amtFormula for the same rows. The save must come first, because once amtFormula is filled
 * the rows no longer match the filter. Errors are logged and make run return 0.
 */
package com.zaldator.erp.ac.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.handler.DataFix;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.logging.CawLog;

public class DomAmtDiffVoucherRuleDataFix extends DataFixAdapter {
    @Override
    public DataFix.RangeType getRange() {
        return DataFix.RangeType.Before_Db_StruFix;
    }

    @Override
    public int run() {
        int count = 0;

        try {
            StringBuilder sb = new StringBuilder();

            // With 'if not exists', a rerun keeps the first snapshot and adds nothing to it.
            sb.append(" create table if not exists datafix_203015");
            sb.append(" as ");
            sb.append(" select id, hId, domAmtFormula");
            sb.append(" from accdfrule ");
            sb.append(" where domAmtFormula like '%domAmtDiff%' and amtFormula = '' and curFieldName = ''");
            sb.append(" ;");

            sb.append(" update accdfrule");
            sb.append(" set amtFormula = domAmtFormula");
            sb.append(" where domAmtFormula like '%domAmtDiff%' and amtFormula = '' and curFieldName = ''");

            count = CawDs.runUpdate(sb.toString());
        } catch (Exception e) {
            CawLog.error(e.getMessage());
        }

        return count;
    }
}
