/*
 * Recomputes amt and domAmt on mainpayreg and mainrecreg headers from their payregdbt and
 * recregdbt lines. For each side, the lines are summed per header into a temporary table and then
 * written back through a join. Headers with no lines stay unchanged, since the inner join matches
 * only ids present in the summed table. The return value adds the changed-row counts of the two
 * header updates.
 */
package com.zaldator.erp.ac.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;

public class PayAndRecAmtFix extends DataFixAdapter {
    @Override
    public int run() {
        StringBuilder sb = new StringBuilder();

        // Dropping the table first lets the fix rerun in a session that still holds it.
        sb.append(" DROP TEMPORARY TABLE IF EXISTS temp_datafix_payreg; ");
        sb.append(" create temporary table temp_datafix_payreg ");
        // A line counts at its own amt when its currency equals the header's creditAmtCurId;
        // otherwise it counts at domAmt divided by creditAmtRate, rounded to 2 places, with a rate
        // of 0 or below treated as 1. c_d then sets the sign. Example: domAmt 100, rate 8, c_d -1
        // gives -12.5; with rate 0 it gives -100.
        sb.append(" select a.hId, sum(case when a.curId = b.creditAmtCurId then a.amt else round(a.domAmt / case when b.creditAmtRate <= 0 then 1 else b.creditAmtRate end, 2) end  * a.c_d) as amt, sum(a.domAmt * a.c_d) as domAmt ");
        sb.append(" from payregdbt a, mainpayreg b ");
        sb.append(" where a.hId = b.id ");
        sb.append(" group by a.hId; ");

        sb.append(" update mainpayreg a, temp_datafix_payreg b ");
        sb.append(" set a.amt = b.amt, a.domAmt = b.domAmt ");
        sb.append(" where a.id = b.hId; ");
        // The count is saved in a variable because later statements replace the value row_count()
        // reports.
        sb.append(" set @payCnt = row_count(); ");

        sb.append(" DROP TEMPORARY TABLE IF EXISTS temp_datafix_payreg; ");

        sb.append(" DROP TEMPORARY TABLE IF EXISTS temp_datafix_recreg; ");
        sb.append(" create temporary table temp_datafix_recreg ");
        // Same rule as the payregdbt sum, but against debitAmtCurId and debitAmtRate.
        sb.append(" select a.hId, sum(case when a.curId = b.debitAmtCurId then a.amt else round(a.domAmt / case when b.debitAmtRate <= 0 then 1 else b.debitAmtRate end, 2) end  * a.c_d) as amt, sum(a.domAmt * a.c_d) as domAmt ");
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
