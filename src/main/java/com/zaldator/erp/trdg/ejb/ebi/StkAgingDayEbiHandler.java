/*
 * Rewrites the captions of amount and quantity output columns so each of five day-range buckets
 * shows its range, and returns the keys it changed. The four boundaries come from reportOption as
 * ending1 to ending4, and the five range labels are built from them once. Each output column whose
 * key names a known family and a bucket number then gets that family's caption text followed by
 * the bucket's label.
 */
package com.zaldator.erp.trdg.ejb.ebi;

import com.zaldator.core.share.ebi.EbiHandler;
import com.zaldator.core.share.ebi.EbiOutputColumn;
import com.zaldator.core.share.lib.ConvertLib;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Holds no fields, so one instance can be reused for any report; all state lives in the call.
 */
public class StkAgingDayEbiHandler implements EbiHandler {

    /**
     * Returns an empty set when the column map is null or empty, and reportOption is then not
     * read. The set holds only keys whose caption was changed, in no fixed order since it is a
     * HashSet.
     */
    @Override
    public Set<String> handleOutputCol(Map<String, EbiOutputColumn> ebiOutputCols, Map<String, Object> reportOption) {
        String period1, period2, period3, period4, period5;
        int ending1, ending2, ending3, ending4;
        final Set<String> updateCols = new HashSet<>();
        if (null != ebiOutputCols && ebiOutputCols.size() > 0) {
            // Boundaries are used as given, in days. Nothing here checks that they rise, so the
            // labels show whatever order the options hold.
            ending1 = ConvertLib.toInteger(reportOption.get("ending1"));
            ending2 = ConvertLib.toInteger(reportOption.get("ending2"));
            ending3 = ConvertLib.toInteger(reportOption.get("ending3"));
            ending4 = ConvertLib.toInteger(reportOption.get("ending4"));
            // Each bucket starts one day past the previous ending: endings 30, 60, 90 and 120 give
            // 0 - 30, 31 - 60, 61 - 90 and 91 - 120, and the fifth reads over 120. The #...#
            // tokens are kept as they are in the text.
            period1 = "(" + 0 + " - " + ending1 + " #ce01_core.day#)";
            period2 = "(" + (ending1 + 1) + " - " + ending2 + " #ce01_core.day#)";
            period3 = "(" + (ending2 + 1) + " - " + ending3 + " #ce01_core.day#)";
            period4 = "(" + (ending3 + 1) + " - " + ending4 + " #ce01_core.day#)";
            // The last bucket has no upper end, only ending4.
            period5 = "(#ce01_core.over# " + ending4 + " #ce01_core.day#)";
            // updateCols is written from inside the lambda, hence a final local. The periods are
            // each assigned once, so they are effectively final and usable here too.
            ebiOutputCols.forEach((key, outputCol) -> {
                // Keys without the MAIN prefix are left untouched.
                if (!key.startsWith("MAIN")) {
                    return;
                }
                // The trailing digit 1 to 5 picks the period label, and the name before it picks
                // the caption. domAmt and repAmt give actualAmt with domCur or reportCur,
                // domStdAmt and repStdAmt give stdAmt, qty gives a bare qty and stockQty adds the
                // stockUnit token.
                if (key.equals("MAIN_domAmt1")) {
                    outputCol.setMessCode("#ce01_trdg.actualAmt# (#ce01_core.domCur#) " + period1);
                    updateCols.add(key);
                } else if (key.equals("MAIN_domAmt2")) {
                    outputCol.setMessCode("#ce01_trdg.actualAmt# (#ce01_core.domCur#) " + period2);
                    updateCols.add(key);
                } else if (key.equals("MAIN_domAmt3")) {
                    outputCol.setMessCode("#ce01_trdg.actualAmt# (#ce01_core.domCur#) " + period3);
                    updateCols.add(key);
                } else if (key.equals("MAIN_domAmt4")) {
                    outputCol.setMessCode("#ce01_trdg.actualAmt# (#ce01_core.domCur#) " + period4);
                    updateCols.add(key);
                } else if (key.equals("MAIN_domAmt5")) {
                    outputCol.setMessCode("#ce01_trdg.actualAmt# (#ce01_core.domCur#) " + period5);
                    updateCols.add(key);
                } else if (key.equals("MAIN_repAmt1")) {
                    outputCol.setMessCode("#ce01_trdg.actualAmt# (#ce01_core.reportCur#) " + period1);
                    updateCols.add(key);
                } else if (key.equals("MAIN_repAmt2")) {
                    outputCol.setMessCode("#ce01_trdg.actualAmt# (#ce01_core.reportCur#) " + period2);
                    updateCols.add(key);
                } else if (key.equals("MAIN_repAmt3")) {
                    outputCol.setMessCode("#ce01_trdg.actualAmt# (#ce01_core.reportCur#) " + period3);
                    updateCols.add(key);
                } else if (key.equals("MAIN_repAmt4")) {
                    outputCol.setMessCode("#ce01_trdg.actualAmt# (#ce01_core.reportCur#) " + period4);
                    updateCols.add(key);
                } else if (key.equals("MAIN_repAmt5")) {
                    outputCol.setMessCode("#ce01_trdg.actualAmt# (#ce01_core.reportCur#) " + period5);
                    updateCols.add(key);
                } else if (key.equals("MAIN_domStdAmt1")) {
                    outputCol.setMessCode("#ce01_trdg.stdAmt# (#ce01_core.domCur#) " + period1);
                    updateCols.add(key);
                } else if (key.equals("MAIN_domStdAmt2")) {
                    outputCol.setMessCode("#ce01_trdg.stdAmt# (#ce01_core.domCur#) " + period2);
                    updateCols.add(key);
                } else if (key.equals("MAIN_domStdAmt3")) {
                    outputCol.setMessCode("#ce01_trdg.stdAmt# (#ce01_core.domCur#) " + period3);
                    updateCols.add(key);
                } else if (key.equals("MAIN_domStdAmt4")) {
                    outputCol.setMessCode("#ce01_trdg.stdAmt# (#ce01_core.domCur#) " + period4);
                    updateCols.add(key);
                } else if (key.equals("MAIN_domStdAmt5")) {
                    outputCol.setMessCode("#ce01_trdg.stdAmt# (#ce01_core.domCur#) " + period5);
                    updateCols.add(key);
                } else if (key.equals("MAIN_repStdAmt1")) {
                    outputCol.setMessCode("#ce01_trdg.stdAmt# (#ce01_core.reportCur#) " + period1);
                    updateCols.add(key);
                } else if (key.equals("MAIN_repStdAmt2")) {
                    outputCol.setMessCode("#ce01_trdg.stdAmt# (#ce01_core.reportCur#) " + period2);
                    updateCols.add(key);
                } else if (key.equals("MAIN_repStdAmt3")) {
                    outputCol.setMessCode("#ce01_trdg.stdAmt# (#ce01_core.reportCur#) " + period3);
                    updateCols.add(key);
                } else if (key.equals("MAIN_repStdAmt4")) {
                    outputCol.setMessCode("#ce01_trdg.stdAmt# (#ce01_core.reportCur#) " + period4);
                    updateCols.add(key);
                } else if (key.equals("MAIN_repStdAmt5")) {
                    outputCol.setMessCode("#ce01_trdg.stdAmt# (#ce01_core.reportCur#) " + period5);
                    updateCols.add(key);
                } else if (key.equals("MAIN_qty1")) {
                    outputCol.setMessCode("#ce01_core.qty# " + period1);
                    updateCols.add(key);
                } else if (key.equals("MAIN_qty2")) {
                    outputCol.setMessCode("#ce01_core.qty# " + period2);
                    updateCols.add(key);
                } else if (key.equals("MAIN_qty3")) {
                    outputCol.setMessCode("#ce01_core.qty# " + period3);
                    updateCols.add(key);
                } else if (key.equals("MAIN_qty4")) {
                    outputCol.setMessCode("#ce01_core.qty# " + period4);
                    updateCols.add(key);
                } else if (key.equals("MAIN_qty5")) {
                    outputCol.setMessCode("#ce01_core.qty# " + period5);
                    updateCols.add(key);
                } else if (key.equals("MAIN_stockQty1")) {
                    outputCol.setMessCode("#ce01_core.qty# (#ce01_core.stockUnit#) " + period1);
                    updateCols.add(key);
                } else if (key.equals("MAIN_stockQty2")) {
                    outputCol.setMessCode("#ce01_core.qty# (#ce01_core.stockUnit#) " + period2);
                    updateCols.add(key);
                } else if (key.equals("MAIN_stockQty3")) {
                    outputCol.setMessCode("#ce01_core.qty# (#ce01_core.stockUnit#) " + period3);
                    updateCols.add(key);
                } else if (key.equals("MAIN_stockQty4")) {
                    outputCol.setMessCode("#ce01_core.qty# (#ce01_core.stockUnit#) " + period4);
                    updateCols.add(key);
                } else if (key.equals("MAIN_stockQty5")) {
                    outputCol.setMessCode("#ce01_core.qty# (#ce01_core.stockUnit#) " + period5);
                    updateCols.add(key);
                }
            });
        }
        // Callers get only the keys changed above. A MAIN key outside the 30 listed, such as
        // MAIN_qty6, keeps its caption and is not in the set.
        return updateCols;
    }
}
