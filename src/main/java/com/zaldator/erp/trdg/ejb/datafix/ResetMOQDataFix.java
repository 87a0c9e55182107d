/*
 * Aligns the qty/unitId and qty1/unit1Id pairs on upt, qut and vqut so that qty1 and unit1Id win.
 * It returns the runUpdate result, or 0 when the batch fails.
 */
package com.zaldator.erp.trdg.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.logging.CawLog;

public class ResetMOQDataFix extends DataFixAdapter{

    @Override
    public int run() {
        StringBuilder sb = new StringBuilder();
        // In each table, rows missing qty1 or unit1Id first get a copy of qty and unitId, and then
        // rows with both set copy them back. Example: qty 5, unitId 2, qty1 12, unit1Id 3 ends
        // with qty 12 and unitId 3. A row with qty 5, unitId 2 and qty1 0 ends with qty1 5 and
        // unit1Id 2.
        sb.append(" update upt a ");
        sb.append(" set a.qty1 = a.qty, a.unit1Id = a.unitId");
        sb.append(" where a.qty1 = 0 or a.unit1Id = 0");
        sb.append(" ;");
        sb.append(" update upt a ");
        sb.append(" set a.qty = a.qty1, a.unitId = a.unit1Id");
        sb.append(" where a.qty1 != 0 and a.unit1Id != 0");
        sb.append(" ;");
        sb.append(" update qut a ");
        sb.append(" set a.qty1 = a.qty, a.unit1Id = a.unitId");
        sb.append(" where a.qty1 = 0 or a.unit1Id = 0");
        sb.append(" ;");
        sb.append(" update qut a ");
        sb.append(" set a.qty = a.qty1, a.unitId = a.unit1Id");
        sb.append(" where a.qty1 != 0 and a.unit1Id != 0");
        sb.append(" ;");
        sb.append(" update vqut a ");
        sb.append(" set a.qty1 = a.qty, a.unit1Id = a.unitId");
        sb.append(" where a.qty1 = 0 or a.unit1Id = 0");
        sb.append(" ;");
        sb.append(" update vqut a ");
        sb.append(" set a.qty = a.qty1, a.unitId = a.unit1Id");
        sb.append(" where a.qty1 != 0 and a.unit1Id != 0");
        sb.append(" ;");
        int ctn = 0;
        try {
            ctn = CawDs.runUpdate(sb.toString());
        } catch (Exception e) {
            CawLog.error(e.getMessage());
        }
        return ctn;
    }
}
