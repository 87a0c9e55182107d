/*
 * Runs one multi-statement SQL batch. It fills empty pexppat footer keys from the period number,
 * links pexp temporary vouchers to their pexppat row with a 'pexppat-' mapping key, and gives the
 * system pexppat debit and credit rules the matching key formula.
 */
package com.zaldator.erp.pexp.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;

public class PexpJLDataFix extends DataFixAdapter {

    @Override
    public int run() {

        StringBuilder sb = new StringBuilder();
        sb.append(" update pexppat ");
        // Left-pads periodNo with spaces to six characters, e.g. '3' becomes five spaces followed
        // by '3'.
        sb.append(" set footerKey = concat(repeat(' ', 6 - length(periodNo)), periodNo) ");
        sb.append(" where footerKey = ''; ");

        // Must follow the footerKey update, since this join reads the keys that update writes.
        sb.append(" update actempvoucher a, pexppat b ");
        sb.append(" set a.sourceMappingKey = concat('pexppat-', b.footerKey) ");
        sb.append(" where a.ce01Module = 'pexp' ");
        sb.append(" and a.sTranId = b.hId ");
        sb.append(" and a.code = b.jlCode ");
        sb.append(" and a.sourceMappingKey = ''; ");

        sb.append(" update accdfrule ");
        sb.append(" set sourceMappingKeyFormula = '''pexppat-'' + @D_pexppat_footerKey' ");
        sb.append(" where ruleType in ('pexp_pexppat_debit', 'pexp_pexppat_credit') ");
        sb.append(" and sysUse = 1 ");
        sb.append(" and module = 'pexp' ");
        sb.append(" and sourceTableName = 'pexppat' ");
        sb.append(" and ifnull(sourceMappingKeyFormula, '') = ''; ");

        // row_count() reports only the last update, so the returned number counts changed
        // accdfrule rows.
        sb.append(" select row_count() as ctn;");

        SqlTable chkTable = CawDs.getSqlResult(sb.toString());

        // A null or empty result gives 0; rows are read from index 1.
        if (chkTable != null && chkTable.size() > 0) {
            return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
        }
        return 0;
    }
}
