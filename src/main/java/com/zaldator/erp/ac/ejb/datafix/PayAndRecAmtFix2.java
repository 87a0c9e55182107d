/*
 * Recomputes amt and domAmt on mainpayreg and mainrecreg headers from their payregdbt and
 * recregdbt lines, each summed per header into a temporary table and joined back. The recregdbt
 * sums are negated. Headers without lines are not touched, and the return value adds the two
 * update counts.
 */
package com.zaldator.erp.ac.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;

public class PayAndRecAmtFix2  extends DataFixAdapter {
    @Override
    public int run() {
        StringBuilder sb = new StringBuilder();

        // Dropping the table first lets the fix rerun in a session that still holds it.
        sb.append(" DROP TEMPORARY TABLE IF EXISTS temp_datafix_payreg; ");
        sb.append(" create temporary table temp_datafix_payreg ");
        // A line in the header's creditAmtCurId counts at amt; any other line counts at domAmt
        // over creditAmtRate, rounded to 2 places, with a rate of 0 or less treated as 1. The
        // result is then signed by c_d. Example: domAmt 60, rate 3, c_d 1 gives 20.
        sb.append(" select a.hId, sum(case when a.curId = b.creditAmtCurId then a.amt else round(a.domAmt / case when b.creditAmtRate <= 0 then 1 else b.creditAmtRate end, 2) end  * a.c_d) as amt, sum(a.domAmt * a.c_d) as domAmt ");
        sb.append(" from payregdbt a, mainpayreg b ");
        sb.append(" where a.hId = b.id ");
        sb.append(" group by a.hId; ");

        sb.append(" update mainpayreg a, temp_datafix_payreg b ");
        sb.append(" set a.amt = b.amt, a.domAmt = b.domAmt ");
        sb.append(" where a.id = b.hId; ");
        // The count is stored before the drops below replace what row_count() reports.
        sb.append(" set @payCnt = row_count(); ");

        sb.append(" DROP TEMPORARY TABLE IF EXISTS temp_datafix_payreg; ");

        sb.append(" DROP TEMPORARY TABLE IF EXISTS temp_datafix_recreg; ");
        sb.append(" create temporary table temp_datafix_recreg ");
        // Both sums carry an extra -1 compared with the payregdbt side. For example, a line with
        // c_d 1 and domAmt 50 adds -50 to domAmt.
        sb.append(" select a.hId, sum(case when a.curId = b.debitAmtCurId then a.amt else round(a.domAmt / case when b.debitAmtRate <= 0 then 1 else b.debitAmtRate end, 2) end  * a.c_d * -1) as amt, sum(a.domAmt * a.c_d * -1) as domAmt ");
        sb.append(" from recregdbt a, mainrecreg b ");
        sb.append(" where a.hId = b.id ");
        sb.append(" group by a.hId; ");

        sb.append(" update mainrecreg a, temp_datafix_recreg b ");
        sb.append(" set a.amt = b.amt, a.domAmt = b.domAmt ");
        sb.append(" where a.id = b.hId; ");
        sb.append(" set @recCnt = row_count(); ");

        sb.append(" DROP TEMPORARY TABLE IF EXISTS temp_datafix_recreg; ");

        // This count is the sum of the rows updated in both header tables.
        sb.append(" select @payCnt + @recCnt as ctn;");
        SqlTable chkTable = CawDs.getSqlResult(sb.toString());
        if (chkTable != null && chkTable.size() > 0) {
            return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
        } else {
            return 0;
        }
    }
}
