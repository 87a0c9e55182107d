/*
 * Rebuilds amt, domAmt, setAmt, petAmt or retAmt, depoUsedAmt and a domestic-currency suspenseAmt
 * on each mainpayreg and mainrecreg header with a positive id. The values come from four
 * per-header sums over its line tables. Each sum is stored in a temporary table; one update per
 * header table left-joins all four sums plus befile, and the temporary tables are then dropped. A
 * header lacking lines of one kind gets 0 for that kind. The return value adds the changed-row
 * counts of the two updates.
 */
package com.zaldator.erp.ac.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;

public class PayAndRecAmtFix3  extends DataFixAdapter {
    @Override
    public int run() {
        StringBuilder sb = new StringBuilder();

        // Dropping the table first lets the fix rerun in a session that still holds it.
        sb.append(" DROP TEMPORARY TABLE IF EXISTS temp_datafix_payregdbt; ");
        sb.append(" create temporary table temp_datafix_payregdbt  ");
        // A debit line counts at amt when its currency is creditAmtCurId; otherwise it counts at
        // domAmt over creditAmtRate, rounded to 2 places, with a rate of 0 or less treated as 1.
        // The result is signed by c_d. Example: domAmt 90, rate 3, c_d -1 gives -30.
        sb.append(" select a.hId, sum(case when a.curId = b.creditAmtCurId then a.amt else round(a.domAmt / case when b.creditAmtRate <= 0 then 1 else b.creditAmtRate end, 2) end  * a.c_d) as amt, sum(a.domAmt * a.c_d) as domAmt ");
        sb.append(" from payregdbt a, mainpayreg b ");
        sb.append(" where a.hId = b.id  ");
        sb.append(" group by a.hId;  ");


        sb.append(" DROP TEMPORARY TABLE IF EXISTS temp_datafix_payregt; ");
        sb.append(" create temporary table temp_datafix_payregt  ");
        // Only 'invoice' settlement lines count here. A line in settledAmtCurId adds amt minus
        // eDiscAmt; any other line adds curDomAmt minus curDomEDiscAmt over settledAmtRate,
        // rounded to 2 places. Example: 110 minus 10 at rate 4 gives 25. No c_d sign is applied to
        // this sum or to the deposit sums.
        sb.append(" select a.hId, sum(case when a.curId = b.settledAmtCurId then a.amt - a.eDiscAmt else round((a.curDomAmt - a.curDomEDiscAmt) / case when b.settledAmtRate <= 0 then 1 else b.settledAmtRate end, 2) end) as setAmt, sum(a.curDomAmt - a.curDomEDiscAmt) as setDomAmt ");
        sb.append(" from payregt a, mainpayreg b  ");
        sb.append(" where a.hId = b.id and a.settleType = 'invoice' ");
        sb.append(" group by a.hId;  ");

        sb.append(" DROP TEMPORARY TABLE IF EXISTS temp_datafix_payregt2; ");
        sb.append(" create temporary table temp_datafix_payregt2  ");
        // 'deposit' settlement lines feed petAmt under the same currency rule, using
        // receivedAmtCurId and receivedAmtRate, with no discount term.
        sb.append(" select a.hId, sum(case when a.curId = b.receivedAmtCurId then a.amt else round(a.curDomAmt / case when b.receivedAmtRate <= 0 then 1 else b.receivedAmtRate end, 2) end) as petAmt, sum(a.curDomAmt) as petDomAmt ");
        sb.append(" from payregt a, mainpayreg b  ");
        sb.append(" where a.hId = b.id and a.settleType = 'deposit' ");
        sb.append(" group by a.hId;  ");


        sb.append(" DROP TEMPORARY TABLE IF EXISTS temp_datafix_payregdepo; ");
        sb.append(" create temporary table temp_datafix_payregdepo ");
        // A line in depoAppliedAmtCurId adds depoAmt; any other line adds curDomDepoAmt over
        // depoAppliedAmtRate, rounded to 2 places.
        sb.append(" select a.hId, sum(case when a.curId = b.depoAppliedAmtCurId then a.depoAmt else round(a.curDomDepoAmt / case when b.depoAppliedAmtRate <= 0 then 1 else b.depoAppliedAmtRate end, 2) end) as depoUsedAmt, sum(a.curDomDepoAmt) as depoUsedDomAmt ");
        sb.append(" from payregdepo a, mainpayreg b  ");
        sb.append(" where a.hId = b.id ");
        sb.append(" group by a.hId;  ");

        sb.append(" update mainpayreg a  ");
        // Left joins keep every selected header in the update; a header with no matching sum row
        // gets nulls, which ifnull turns into 0.
        sb.append(" left join temp_datafix_payregdbt b on a.id = b.hId ");
        sb.append(" left join temp_datafix_payregt c on a.id = c.hId ");
        sb.append(" left join temp_datafix_payregt2 d on a.id = d.hId ");
        sb.append(" left join temp_datafix_payregdepo e on a.id = e.hId ");
        // befile supplies the domestic currency for suspenseAmt; a header whose beId has no befile
        // row gets a null suspenseAmtCurId.
        sb.append(" left join befile f on a.beId = f.beId ");
        sb.append(" set a.amt = ifnull(b.amt, 0), a.domAmt = ifnull(b.domAmt, 0), a.setAmt = ifnull(c.setAmt, 0), a.petAmt = ifnull(d.petAmt, 0), a.depoUsedAmt = ifnull(e.depoUsedAmt, 0) ");
        // suspenseAmt is held in domestic currency at rate 1 and equals debit domAmt plus deposit
        // used, less the settled and deposit-settled domestic sums. Example: 1000 + 200 - 900 -
        // 100 = 200.
        sb.append(" , a.suspenseAmtCurId = f.domCurId, a.suspenseAmtRate = 1, a.suspenseAmt = round(ifnull(b.domAmt, 0) + ifnull(e.depoUsedDomAmt, 0) - ifnull(c.setDomAmt, 0) - ifnull(d.petDomAmt, 0), 2) ");
        sb.append(" where a.id > 0; ");
        // The count is saved before the drops below replace what row_count() reports.
        sb.append(" set @payCnt = row_count(); ");

        // Dropping the tables here keeps them from lingering in the session for a later run.
        sb.append(" DROP TEMPORARY TABLE IF EXISTS temp_datafix_payregdbt; ");
        sb.append(" DROP TEMPORARY TABLE IF EXISTS temp_datafix_payregt; ");
        sb.append(" DROP TEMPORARY TABLE IF EXISTS temp_datafix_payregt2; ");
        sb.append(" DROP TEMPORARY TABLE IF EXISTS temp_datafix_payregdepo; ");

        sb.append(" DROP TEMPORARY TABLE IF EXISTS temp_datafix_recregdbt;  ");
        sb.append(" create temporary table temp_datafix_recregdbt  ");
        // The recregdbt sums carry an extra -1. For example, a line with c_d 1 and domAmt 50 adds
        // -50 to amt and domAmt, and that negative domAmt then feeds the suspenseAmt formula.
        sb.append(" select a.hId, sum(case when a.curId = b.debitAmtCurId then a.amt else round(a.domAmt / case when b.debitAmtRate <= 0 then 1 else b.debitAmtRate end, 2) end  * a.c_d * -1) as amt, sum(a.domAmt * a.c_d * -1) as domAmt ");
        sb.append(" from recregdbt a, mainrecreg b  ");
        sb.append(" where a.hId = b.id  ");
        sb.append(" group by a.hId;  ");

        sb.append(" DROP TEMPORARY TABLE IF EXISTS temp_datafix_recregt; ");
        sb.append(" create temporary table temp_datafix_recregt  ");
        sb.append(" select a.hId, sum(case when a.curId = b.settledAmtCurId then a.amt - a.eDiscAmt else round((a.curDomAmt - a.curDomEDiscAmt) / case when b.settledAmtRate <= 0 then 1 else b.settledAmtRate end, 2) end) as setAmt, sum(a.curDomAmt - a.curDomEDiscAmt) as setDomAmt ");
        sb.append(" from recregt a, mainrecreg b  ");
        sb.append(" where a.hId = b.id and a.settleType = 'invoice' ");
        sb.append(" group by a.hId;  ");

        sb.append(" DROP TEMPORARY TABLE IF EXISTS temp_datafix_recregt2; ");
        sb.append(" create temporary table temp_datafix_recregt2  ");
        // Here the deposit-settled sum is named retAmt, and mainrecreg stores it in retAmt instead
        // of petAmt.
        sb.append(" select a.hId, sum(case when a.curId = b.receivedAmtCurId then a.amt else round(a.curDomAmt / case when b.receivedAmtRate <= 0 then 1 else b.receivedAmtRate end, 2) end) as retAmt, sum(a.curDomAmt) as retDomAmt ");
        sb.append(" from recregt a, mainrecreg b  ");
        sb.append(" where a.hId = b.id and a.settleType = 'deposit' ");
        sb.append(" group by a.hId;  ");


        sb.append(" DROP TEMPORARY TABLE IF EXISTS temp_datafix_recregdepo; ");
        sb.append(" create temporary table temp_datafix_recregdepo  ");
        sb.append(" select a.hId, sum(case when a.curId = b.depoAppliedAmtCurId then a.depoAmt else round(a.curDomDepoAmt / case when b.depoAppliedAmtRate <= 0 then 1 else b.depoAppliedAmtRate end, 2) end) as depoUsedAmt, sum(a.curDomDepoAmt) as depoUsedDomAmt ");
        sb.append(" from recregdepo a, mainrecreg b  ");
        sb.append(" where a.hId = b.id ");
        sb.append(" group by a.hId;  ");

        sb.append(" update mainrecreg a  ");
        sb.append(" left join temp_datafix_recregdbt b on a.id = b.hId ");
        sb.append(" left join temp_datafix_recregt c on a.id = c.hId ");
        sb.append(" left join temp_datafix_recregt2 d on a.id = d.hId ");
        sb.append(" left join temp_datafix_recregdepo e on a.id = e.hId ");
        sb.append(" left join befile f on a.beId = f.beId ");
        sb.append(" set a.amt = ifnull(b.amt, 0), a.domAmt = ifnull(b.domAmt, 0), a.setAmt = ifnull(c.setAmt, 0), a.retAmt = ifnull(d.retAmt, 0), a.depoUsedAmt = ifnull(e.depoUsedAmt, 0) ");
        // This uses the same suspense formula as the mainpayreg update, with retDomAmt in place of
        // petDomAmt.
        sb.append(" , a.suspenseAmtCurId = f.domCurId, a.suspenseAmtRate = 1, a.suspenseAmt = round(ifnull(b.domAmt, 0) + ifnull(e.depoUsedDomAmt, 0) - ifnull(c.setDomAmt, 0) - ifnull(d.retDomAmt, 0), 2) ");
        sb.append(" where a.id > 0; ");
        sb.append(" set @recCnt = row_count(); ");


        sb.append(" DROP TEMPORARY TABLE IF EXISTS temp_datafix_recregdbt; ");
        sb.append(" DROP TEMPORARY TABLE IF EXISTS temp_datafix_recregt; ");
        sb.append(" DROP TEMPORARY TABLE IF EXISTS temp_datafix_recregt2;  ");
        sb.append(" DROP TEMPORARY TABLE IF EXISTS temp_datafix_recregdepo;  ");


        // This count is the sum of the rows updated in both header tables.
        sb.append(" select @payCnt + @recCnt as ctn;");
        // A null or empty result gives 0.
        SqlTable chkTable = CawDs.getSqlResult(sb.toString());
        if (chkTable != null && chkTable.size() > 0) {
            return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
        } else {
            return 0;
        }
    }
}
