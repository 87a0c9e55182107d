/*
 * Recomputes domDepoAmt on maintar, maintap, mainaptran and mainartran as the sum of curDomDepoAmt
 * over their deposit lines, which are linked by the line's hId to the header id. All four updates
 * are sent as one batch.
 */
package com.zaldator.erp.ac.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;

public class AcDepositDataFix extends DataFixAdapter {

    @Override
    public int run() {
        StringBuilder sb = new StringBuilder();
        sb.append(" UPDATE maintar a");
        sb.append("  SET a.domDepoAmt = (SELECT SUM(b.curDomDepoAmt) FROM sidepo b WHERE a.id = b.hId)");
        // The EXISTS guard leaves headers without deposit lines untouched, since the SUM subquery
        // would give NULL for them.
        sb.append(" WHERE EXISTS(SELECT 1 FROM sidepo b WHERE a.id = b.hId);");
        sb.append(" UPDATE maintap a");
        sb.append("  SET a.domDepoAmt = (SELECT SUM(b.curDomDepoAmt) FROM pidepo b WHERE a.id = b.hId)");
        sb.append(" WHERE EXISTS(SELECT 1 FROM pidepo b WHERE a.id = b.hId);");
        sb.append(" UPDATE mainaptran a");
        sb.append("  SET a.domDepoAmt = (SELECT SUM(b.curDomDepoAmt) FROM aptrandepo b WHERE a.id = b.hId)");
        sb.append(" WHERE EXISTS(SELECT 1 FROM aptrandepo b WHERE a.id = b.hId);");
        sb.append(" UPDATE mainartran a");
        sb.append("  SET a.domDepoAmt = (SELECT SUM(b.curDomDepoAmt) FROM artrandepo b WHERE a.id = b.hId)");
        sb.append(" WHERE EXISTS(SELECT 1 FROM artrandepo b WHERE a.id = b.hId);");
        // row_count() follows the mainartran update, so the returned count covers only that table.
        sb.append(" select row_count() as ctn;");

        SqlTable chkTable = CawDs.getSqlResult(sb.toString());
        if (chkTable != null && chkTable.size() > 0) {
            return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
        }
        return 0;
    }
}
