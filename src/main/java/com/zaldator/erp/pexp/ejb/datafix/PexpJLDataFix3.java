/*
 * Sets the 'pexppat-' plus footer key mapping on pexp temporary vouchers that lack one. It matches
 * each voucher to a pexppat row by transaction id and code, and returns how many rows changed.
 */
package com.zaldator.erp.pexp.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFix;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;

public class PexpJLDataFix3 extends DataFixAdapter {

    @Override
    public DataFix.RangeType getRange() {
        return DataFix.RangeType.After_Jboss_Sync;
    }

    @Override
    public int run() {

        StringBuilder sb = new StringBuilder();
        sb.append(" update actempvoucher a, pexppat b ");
        sb.append(" set a.sourceMappingKey = concat('pexppat-', b.footerKey) ");
        sb.append(" where a.ce01Module = 'pexp' ");
        sb.append(" and a.sTranId = b.hId ");
        sb.append(" and a.code = b.jlCode ");
        // Only empty keys are written, so a second run leaves keys already set untouched.
        sb.append(" and a.sourceMappingKey = ''; ");

        sb.append(" select row_count() as ctn;");

        SqlTable chkTable = CawDs.getSqlResult(sb.toString());

        if (chkTable != null && chkTable.size() > 0) {
            return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
        }
        return 0;
    }
}
