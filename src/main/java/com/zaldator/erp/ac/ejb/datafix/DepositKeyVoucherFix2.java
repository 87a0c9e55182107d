/*
 * Rekeys accdfsource lots for the opening-balance tables maindpini and maindrini, setting each
 * matching source row's lot to the header's depositKey. Rows match on module, header id and all
 * thirty AI columns but not on lot, since these headers have no lot. The fix needs depositKey to
 * be filled in first by DepositKeyVoucherFix. The returned ctn counts only the second update.
 */
package com.zaldator.erp.ac.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;

public class DepositKeyVoucherFix2 extends DataFixAdapter {
    public int run() {
        final StringBuilder sb = new StringBuilder();
        sb.append(" update accdfsource a, maindpini b");
        sb.append(" set a.lot = b.depositKey");
        sb.append(" where a.tranType = b.ce01Module");
        sb.append(" and a.tranId = b.id");
        for (int i = 1; i <= 30; i++) {
            sb.append(" and a.AI" + i + " = b.AI" + i);
        }
        sb.append(";");

        sb.append(" update accdfsource a, maindrini b");
        sb.append(" set a.lot = b.depositKey");
        sb.append(" where a.tranType = b.ce01Module");
        sb.append(" and a.tranId = b.id");
        for (int i = 1; i <= 30; i++) {
            sb.append(" and a.AI" + i + " = b.AI" + i);
        }
        sb.append(";");

        sb.append(" select row_count() as ctn;");
        SqlTable chkTable = CawDs.getSqlResult(sb.toString());
        if (chkTable != null && chkTable.size() > 0) {
            return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
        }

        return 0;
    }
}
