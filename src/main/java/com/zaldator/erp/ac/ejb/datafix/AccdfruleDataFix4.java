/*
 * Rewrites stored accdfrule formulas so that products and cost/rate quotients are rounded to two
 * decimals, and returns a row count from the batch. The old texts sit in amtList and domList, and
 * the new texts sit at the same index in amtList2 and domList2. Two loops turn each pair into one
 * update statement, and all of them go to the database with a row_count() select in a single
 * getSqlResult call.
 */
package com.zaldator.erp.ac.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;

import java.util.List;

public class AccdfruleDataFix4 extends DataFixAdapter {
    @Override
    public int run() {

        // amtList and amtList2 are parallel, and so are domList and domList2: entry i of the first
        // list is replaced by entry i of the second. Both lists in a pair must grow in the same
        // order and to the same length, because a shorter second list makes get(i) throw
        // IndexOutOfBoundsException.
        List<String> amtList = ListLib.newList();
        List<String> domList = ListLib.newList();
        List<String> amtList2 = ListLib.newList();
        List<String> domList2 = ListLib.newList();

        // Each formula is up times qty (or qty1) minus amt, written for both up and preTaxUp.
        amtList.add("@D_art_up*@D_art_qty-@D_art_amt");
        amtList.add("@D_art_up*@D_art_qty1-@D_art_amt");
        amtList.add("@D_art_preTaxUp*@D_art_qty-@D_art_preTaxAmt");
        amtList.add("@D_art_preTaxUp*@D_art_qty1-@D_art_preTaxAmt");
        amtList.add("@D_apt_up*@D_apt_qty-@D_apt_amt");
        amtList.add("@D_apt_up*@D_apt_qty1-@D_apt_amt");
        amtList.add("@D_apt_preTaxUp*@D_apt_qty-@D_apt_preTaxAmt");
        amtList.add("@D_apt_preTaxUp*@D_apt_qty1-@D_apt_preTaxAmt");
        amtList.add("@D_pdcorespit_up*@D_pdcorespit_qty-@D_pdcorespit_amt");
        amtList.add("@D_pdcorespit_preTaxUp*@D_pdcorespit_qty-@D_pdcorespit_preTaxAmt");
        amtList.add("@D_prodsit_up*@D_prodsit_qty-@D_prodsit_amt");
        amtList.add("@D_prodsit_preTaxUp*@D_prodsit_qty-@D_prodsit_preTaxAmt");

        // Each formula holds an (invRate - rate) * eDiscAmt term, which domList2 wraps in
        // round(...,2).
        domList.add("@D_recregt_domAmt-@D_recregt_curDomAmt-(@D_recregt_invRate-@D_recregt_rate)*" +
                "(@D_recregt_eDiscAmt)");
        domList.add("@D_payregt_domAmt-@D_payregt_curDomAmt-(@D_payregt_invRate-@D_payregt_rate)*" +
                "(@D_payregt_eDiscAmt)");
        domList.add("@D_arapallot_domAmt-@D_arapallot_curDomAmt-(@D_arapallot_invRate-@D_arapallot_rate)*" +
                "(@D_arapallot_eDiscAmt)");
        domList.add("@D_arapallot_domAmt-@D_arapallot_curDomAmt-(@D_arapallot_invRate-@D_arapallot_rate)*" +
                "(@D_arapallot_eDiscAmt)");

        // These are the first twelve amtList formulas in the same order with the product rounded.
        // For example, entry 0 turns @D_art_up*@D_art_qty-@D_art_amt into
        // round(@D_art_up*@D_art_qty,2)-@D_art_amt.
        amtList2.add("round(@D_art_up*@D_art_qty,2)-@D_art_amt");
        amtList2.add("round(@D_art_up*@D_art_qty1,2)-@D_art_amt");
        amtList2.add("round(@D_art_preTaxUp*@D_art_qty,2)-@D_art_preTaxAmt");
        amtList2.add("round(@D_art_preTaxUp*@D_art_qty1,2)-@D_art_preTaxAmt");
        amtList2.add("round(@D_apt_up*@D_apt_qty,2)-@D_apt_amt");
        amtList2.add("round(@D_apt_up*@D_apt_qty1,2)-@D_apt_amt");
        amtList2.add("round(@D_apt_preTaxUp*@D_apt_qty,2)-@D_apt_preTaxAmt");
        amtList2.add("round(@D_apt_preTaxUp*@D_apt_qty1,2)-@D_apt_preTaxAmt");
        amtList2.add("round(@D_pdcorespit_up*@D_pdcorespit_qty,2)-@D_pdcorespit_amt");
        amtList2.add("round(@D_pdcorespit_preTaxUp*@D_pdcorespit_qty,2)-@D_pdcorespit_preTaxAmt");
        amtList2.add("round(@D_prodsit_up*@D_prodsit_qty,2)-@D_prodsit_amt");
        amtList2.add("round(@D_prodsit_preTaxUp*@D_prodsit_qty,2)-@D_prodsit_preTaxAmt");

        domList2.add("@D_recregt_domAmt-@D_recregt_curDomAmt-round((@D_recregt_invRate-@D_recregt_rate)*" +
                "(@D_recregt_eDiscAmt),2)");
        domList2.add("@D_payregt_domAmt-@D_payregt_curDomAmt-round((@D_payregt_invRate-@D_payregt_rate)*" +
                "(@D_payregt_eDiscAmt),2)");
        domList2.add("@D_arapallot_domAmt-@D_arapallot_curDomAmt-round((@D_arapallot_invRate-" +
                "@D_arapallot_rate)*" +
                "(@D_arapallot_eDiscAmt),2)");
        domList2.add("@D_arapallot_domAmt-@D_arapallot_curDomAmt-round((@D_arapallot_invRate-" +
                "@D_arapallot_rate)*" +
                "(@D_arapallot_eDiscAmt),2)");

        // The spacing differs from group to group and must stay exactly as written, because the
        // where clause matches whole strings.
        amtList.add("@D_ant_up* @D_ant_qty - @D_ant_costAmt/@D_mainan_rate");
        amtList.add("@D_ant_preTaxUp* @D_ant_qty - @D_ant_costAmt/@D_mainan_rate");
        amtList.add("@D_ant_up* @D_ant_qty1 - @D_ant_costAmt/@D_mainan_rate");
        amtList.add("@D_ant_preTaxUp* @D_ant_qty1 - @D_ant_costAmt/@D_mainan_rate");
        amtList.add("@D_prett_up*@D_prett_qty-@D_prett_costAmt/@D_mainpret_rate");
        amtList.add("@D_prett_preTaxUp*@D_prett_qty-@D_prett_costAmt/@D_mainpret_rate");
        amtList.add("@D_prett_up*@D_prett_qty1-@D_prett_costAmt/@D_mainpret_rate");
        amtList.add("@D_prett_preTaxUp*@D_prett_qty1-@D_prett_costAmt/@D_mainpret_rate");
        amtList.add("@D_apt_up * @D_apt_qty - @D_apt_costAmt/@D_maintap_rate");
        amtList.add("@D_apt_preTaxUp * @D_apt_qty - @D_apt_costAmt/@D_maintap_rate");
        amtList.add("@D_apt_up * @D_apt_qty1 - @D_apt_costAmt/@D_maintap_rate");
        amtList.add("@D_apt_preTaxUp * @D_apt_qty1 - @D_apt_costAmt/@D_maintap_rate");

        // These are the rounded forms of the block above, in the same order. Entry 12 rounds both
        // parts: round(@D_ant_up* @D_ant_qty,2) - round(@D_ant_costAmt/@D_mainan_rate,2).
        amtList2.add("round(@D_ant_up* @D_ant_qty,2) - round(@D_ant_costAmt/@D_mainan_rate,2)");
        amtList2.add("round(@D_ant_preTaxUp* @D_ant_qty,2) - round(@D_ant_costAmt/@D_mainan_rate,2)");
        amtList2.add("round(@D_ant_up* @D_ant_qty1,2) - round(@D_ant_costAmt/@D_mainan_rate,2)");
        amtList2.add("round(@D_ant_preTaxUp* @D_ant_qty1,2) - round(@D_ant_costAmt/@D_mainan_rate,2)");
        amtList2.add("round(@D_prett_up*@D_prett_qty,2)-round(@D_prett_costAmt/@D_mainpret_rate,2)");
        amtList2.add("round(@D_prett_preTaxUp*@D_prett_qty,2)-round(@D_prett_costAmt/@D_mainpret_rate," +
                "2)");
        amtList2.add("round(@D_prett_up*@D_prett_qty1,2)-round(@D_prett_costAmt/@D_mainpret_rate,2)");
        amtList2.add("round(@D_prett_preTaxUp*@D_prett_qty1,2)-round(@D_prett_costAmt/@D_mainpret_rate," +
                "2)");
        amtList2.add("round(@D_apt_up * @D_apt_qty,2) - round(@D_apt_costAmt/@D_maintap_rate,2)");
        amtList2.add("round(@D_apt_preTaxUp * @D_apt_qty,2) - round(@D_apt_costAmt/@D_maintap_rate," +
                "2)");
        amtList2.add("round(@D_apt_up * @D_apt_qty1,2) - round(@D_apt_costAmt/@D_maintap_rate,2)");
        amtList2.add("round(@D_apt_preTaxUp * @D_apt_qty1,2) - round(@D_apt_costAmt/@D_maintap_rate," +
                "2)");

        // This pair is added to both lists together, which keeps them aligned at 25 entries each.
        amtList.add("@D_poscorednt_up*@D_poscorednt_qty-@D_poscorednt_amt");
        amtList2.add("round(@D_poscorednt_up*@D_poscorednt_qty,2)-@D_poscorednt_amt");


        StringBuilder sb = new StringBuilder();

        // For i = 0 the loop emits update accdfrule a set a.amtFormula =
        // 'round(@D_art_up*@D_art_qty,2)-@D_art_amt' where a.amtFormula =
        // '@D_art_up*@D_art_qty-@D_art_amt'. A rewritten formula no longer matches its old text,
        // so a rerun leaves it alone.
        for (int i = 0;i < amtList.size();i ++){
            sb.append(" update accdfrule a set a.amtFormula = '" + amtList2.get(i) + "' where a.amtFormula = " +
                    "'"  + amtList.get(i) + "';");
        }

        // The four domAmtFormula pairs are handled the same way.
        for (int i = 0;i < domList.size();i ++){
            sb.append(" update accdfrule a set a.domAmtFormula = '" + domList2.get(i) + "' where a.domAmtFormula" +
                    " = "  + "'"  + domList.get(i) + "';");
        }

        // row_count() reflects only the statement just before it, so ctn is the number of rows
        // changed by the last domAmtFormula update.
        sb.append(" select row_count() as ctn;");

        // ctn is read from row 1, and a null or empty result gives 0.
        SqlTable chkTable = CawDs.getSqlResult(sb.toString());
        if (chkTable != null && chkTable.size() > 0) {
            return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
        }
        return 0;
    }
}
