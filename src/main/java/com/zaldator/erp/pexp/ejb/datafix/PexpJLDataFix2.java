/*
 * Fills empty pexppat footer keys from the period number and sets the 'pexppat-' key formula on
 * pexp pexppat debit and credit rules whatever their sysUse value, returning the affected-row
 * count of the last update.
 */
package com.zaldator.erp.pexp.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;

public class PexpJLDataFix2 extends DataFixAdapter {

    @Override
    public int run() {

        StringBuilder sb = new StringBuilder();
        sb.append(" update pexppat ");
        // Left-pads periodNo with spaces to six characters.
        sb.append(" set footerKey = concat(repeat(' ', 6 - length(periodNo)), periodNo) ");
        sb.append(" where footerKey = ''; ");

        sb.append(" update accdfrule ");
        sb.append(" set sourceMappingKeyFormula = '''pexppat-'' + @D_pexppat_footerKey' ");
        sb.append(" where ruleType in ('pexp_pexppat_debit', 'pexp_pexppat_credit') ");
        sb.append(" and module = 'pexp' ");
        sb.append(" and sourceTableName = 'pexppat' ");
        // ifnull treats null and empty formulas alike, so formulas already set are kept.
        sb.append(" and ifnull(sourceMappingKeyFormula, '') = ''; ");

        sb.append(" select row_count() as ctn;");

        SqlTable chkTable = CawDs.getSqlResult(sb.toString());

        // A null or empty result yields 0.
        if (chkTable != null && chkTable.size() > 0) {
            return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
        }
        return 0;
    }
}
