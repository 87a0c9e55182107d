/*
 * Relabels the bucket columns of a monthly stock aging report so that each header shows the
 * calendar period it covers. handleOutputCol reads an as-at date and four cut-off offsets (ending1
 * to ending4) from the report options. It turns them into five period labels through the
 * EbiHandlerUtil year and month helpers. It then appends the matching label to the message code of
 * each recognised MAIN column. The current user's language chooses between a year-then-month form
 * and a month/year form, and the names of the columns it rewrote are returned to the caller.
 */
package com.zaldator.erp.trdg.ejb.ebi;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.share.dto.formula.FormulaReturnType;
import com.zaldator.core.share.ebi.EbiHandler;
import com.zaldator.core.share.ebi.EbiOutputColumn;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.udf.FormulaLib;
import com.zaldator.erp.core.share.util.EbiHandlerUtil;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class StkAgingMonthEbiHandler implements EbiHandler {

    @Override
    public Set<String> handleOutputCol(Map<String, EbiOutputColumn> ebiOutputCols, Map<String, Object> reportOption) {
        // Collects only the keys whose message code is rewritten below; it comes back empty when
        // there are no columns or none of them match.
        final Set<String> updateCols = new HashSet<>();

        // The as-at option is converted by FormulaLib into a date string, and the next line tests
        // whether that string is empty.
        String asAt = FormulaLib.convert(reportOption.get("asAtDate"), FormulaReturnType.DATE);
        // With no as-at date, DateLib.getMaxDate() becomes the reference date for every label;
        // otherwise the string is parsed. This runs even when the column map turns out to be
        // empty.
        Date dateAsAt = asAt.isEmpty() ? DateLib.getMaxDate() : DateLib.parseDate(asAt);
        // A null or empty column map skips all the work, so the four offsets are only read when
        // there is something to relabel.
        if (ebiOutputCols != null && ebiOutputCols.size() > 0) {
            // The offsets are the inclusive upper ends of buckets one to four, counted from the
            // as-at date. Bucket k spans ending(k-1)+1 to ending(k), and bucket one starts at 0.
            // For example, 0, 3, 6 and 12 give labels for {0}, 3 to 1, 6 to 4, 12 to 7, and 12
            // with the before message.
            int ending1 = ConvertLib.toInteger(reportOption.get("ending1"));
            int ending2 = ConvertLib.toInteger(reportOption.get("ending2"));
            int ending3 = ConvertLib.toInteger(reportOption.get("ending3"));
            int ending4 = ConvertLib.toInteger(reportOption.get("ending4"));

            ebiOutputCols.forEach((key, outputCol) -> {

                // Only MAIN columns are relabelled; returning from the lambda moves on to the next
                // map entry and does not end the loop.
                if (!key.startsWith("MAIN")) {
                    return;
                }

                String lang = "";
                // The user is read from CawContext once per column; with no user the language
                // stays empty and the non-Chinese format is used.
                UserDto user = CawContext.getUser();
                if (user != null) {
                    lang = user.getLang();
                }
                // Either of the language codes MessLib.sys_tw and MessLib.sys_cn writes the year
                // before the month with no separator and passes isChinese to the helpers. Every
                // other language writes month/year.
                boolean isChinese = lang.equals(MessLib.sys_tw) || lang.equals(MessLib.sys_cn);
                // Periods two to four stay empty when their cut-off is not above the previous one,
                // so those columns then get a header with nothing after the trailing space.
                String period1 = "";
                String period2 = "";
                String period3 = "";
                String period4 = "";
                String period5 = "";
                // Bucket one runs from offset 0 up to ending1. When ending1 is zero or negative,
                // the label is a single month taken at offset ending1 itself. For example, ending1
                // = 2 gives a range written from offset 2 down to offset 0.
                if (ending1 > 0) {
                    if (isChinese) {
                        period1 = "(" + EbiHandlerUtil.getYear(dateAsAt, ending1, isChinese) + EbiHandlerUtil.jmisSimpleMonth(dateAsAt, ending1, isChinese)
                                + " - " + EbiHandlerUtil.getYear(dateAsAt, 0, isChinese) + EbiHandlerUtil.jmisSimpleMonth(dateAsAt, 0, isChinese) + ")";
                    }
                    else {
                        // Ranges are written with the higher offset first, so this reads as the
                        // ending1 month, a dash, then the offset-0 month, each as month/year.
                        period1 = "(" + EbiHandlerUtil.jmisSimpleMonth(dateAsAt, ending1) + "/" + EbiHandlerUtil.getYear(dateAsAt, ending1)
                                + " - "
                                + EbiHandlerUtil.jmisSimpleMonth(dateAsAt, 0) + "/" + EbiHandlerUtil.getYear(dateAsAt, 0) + ")";
                    }
                }
                else {
                    if (isChinese) {
                        period1 = "(" + EbiHandlerUtil.getYear(dateAsAt, ending1, isChinese) + EbiHandlerUtil.jmisSimpleMonth(dateAsAt, ending1, isChinese) + ")";

                    }
                    else {
                        period1 = "(" + EbiHandlerUtil.jmisSimpleMonth(dateAsAt, ending1) + "/" + EbiHandlerUtil.getYear(dateAsAt, ending1) + ")";
                    }
                }

                // A gap above one gives a range from ending2 down to the month after ending1,
                // while a gap of exactly one gives the single month ending2. For example, ending1
                // = 0 with ending2 = 3 gives offsets 3 to 1, and ending2 = 1 gives offset 1 alone.
                if (ending2 - ending1 > 1) {
                    if (isChinese) {
                        period2 = "(" + EbiHandlerUtil.getYear(dateAsAt, ending2, isChinese) + EbiHandlerUtil.jmisSimpleMonth(dateAsAt, ending2, isChinese)
                                + " - " + EbiHandlerUtil.getYear(dateAsAt, ending1 + 1, isChinese) + EbiHandlerUtil.jmisSimpleMonth(dateAsAt, ending1 + 1, isChinese) + ")";
                    }
                    else {
                        period2 = "(" + EbiHandlerUtil.jmisSimpleMonth(dateAsAt, ending2) + "/" + EbiHandlerUtil.getYear(dateAsAt, ending2)
                                + " - "
                                + EbiHandlerUtil.jmisSimpleMonth(dateAsAt, ending1 + 1) + "/" + EbiHandlerUtil.getYear(dateAsAt, ending1 + 1) + ")";
                    }
                }
                else if (ending2 - ending1 == 1) {
                    if (isChinese) {
                        period2 = "(" + EbiHandlerUtil.getYear(dateAsAt, ending2, isChinese) + EbiHandlerUtil.jmisSimpleMonth(dateAsAt, ending2, isChinese) + ")";
                    }
                    else {
                        period2 = "(" + EbiHandlerUtil.jmisSimpleMonth(dateAsAt, ending2) + "/" + EbiHandlerUtil.getYear(dateAsAt, ending2) + ")";
                    }
                }

                // Bucket three follows the same rule, bounded by ending2 and ending3; for example,
                // 3 and 6 give offsets 6 down to 4.
                if (ending3 - ending2 > 1) {
                    if (isChinese) {
                        period3 = "(" + EbiHandlerUtil.getYear(dateAsAt, ending3, isChinese) + EbiHandlerUtil.jmisSimpleMonth(dateAsAt, ending3, isChinese)
                                + " - "
                                + EbiHandlerUtil.getYear(dateAsAt, ending2 + 1, isChinese) + EbiHandlerUtil.jmisSimpleMonth(dateAsAt, ending2 + 1, isChinese) + ")";
                    }
                    else {
                        period3 = "(" + EbiHandlerUtil.jmisSimpleMonth(dateAsAt, ending3) + "/" + EbiHandlerUtil.getYear(dateAsAt, ending3)
                                + " - "
                                + EbiHandlerUtil.jmisSimpleMonth(dateAsAt, ending2 + 1) + "/" + EbiHandlerUtil.getYear(dateAsAt, ending2 + 1) + ")";
                    }
                }
                else if (ending3 - ending2 == 1) {
                    if (isChinese) {
                        period3 = "(" + EbiHandlerUtil.getYear(dateAsAt, ending3, isChinese) + EbiHandlerUtil.jmisSimpleMonth(dateAsAt, ending3, isChinese) + ")";
                    }
                    else {
                        period3 = "(" + EbiHandlerUtil.jmisSimpleMonth(dateAsAt, ending3) + "/" + EbiHandlerUtil.getYear(dateAsAt, ending3) + ")";
                    }
                }

                // Bucket four follows the same rule between ending3 and ending4; for example, 6
                // and 12 give offsets 12 down to 7.
                if (ending4 - ending3 > 1) {
                    if (isChinese) {
                        period4 = "(" + EbiHandlerUtil.getYear(dateAsAt, ending4, isChinese) + EbiHandlerUtil.jmisSimpleMonth(dateAsAt, ending4, isChinese)
                                + " - "
                                + EbiHandlerUtil.getYear(dateAsAt, ending3 + 1, isChinese) + EbiHandlerUtil.jmisSimpleMonth(dateAsAt, ending3 + 1, isChinese) + ")";
                    }
                    else {
                        period4 = "(" + EbiHandlerUtil.jmisSimpleMonth(dateAsAt, ending4) + "/" + EbiHandlerUtil.getYear(dateAsAt, ending4)
                                + " - "
                                + EbiHandlerUtil.jmisSimpleMonth(dateAsAt, ending3 + 1) + "/" + EbiHandlerUtil.getYear(dateAsAt, ending3 + 1) + ")";
                    }
                }
                else if (ending4 - ending3 == 1) {
                    if (isChinese) {
                        period4 = "(" + EbiHandlerUtil.getYear(dateAsAt, ending4, isChinese) + EbiHandlerUtil.jmisSimpleMonth(dateAsAt, ending4, isChinese) + ")";
                    }
                    else {
                        period4 = "(" + EbiHandlerUtil.jmisSimpleMonth(dateAsAt, ending4) + "/" + EbiHandlerUtil.getYear(dateAsAt, ending4) + ")";
                    }
                }

                // Bucket five has no lower bound and is always built. Its label is the ending4
                // month joined with the ce01_core.before message, placed after the date in Chinese
                // and before it otherwise.
                if (isChinese) {
                    period5 = "(" + EbiHandlerUtil.getYear(dateAsAt, ending4, isChinese) + EbiHandlerUtil.jmisSimpleMonth(dateAsAt, ending4, isChinese) + CawGlobal.getMess("ce01_core.before") + ")";
                }
                else {
                    period5 = "(" + CawGlobal.getMess("ce01_core.before") + " " + EbiHandlerUtil.jmisSimpleMonth(dateAsAt, ending4) + "/" + EbiHandlerUtil.getYear(dateAsAt, ending4) + ")";
                }

                // The key picks the label. The trailing digit selects period1 to period5, dom or
                // rep selects the domestic or report currency code, Amt or StdAmt selects actual
                // or standard amount, and stockQty adds the stock unit code to the quantity code.
                // The parts between # marks stay message codes in the stored text, and MAIN keys
                // outside this list are left unchanged and not reported.
                if (key.equals("MAIN_domAmt1")) {
                    outputCol.setMessCode("#ce01_trdg.actualAmt# (#ce01_core.domCur#) " + period1);
                    updateCols.add(key);
                }
                else if (key.equals("MAIN_domAmt2")) {
                    outputCol.setMessCode("#ce01_trdg.actualAmt# (#ce01_core.domCur#) " + period2);
                    updateCols.add(key);
                }
                else if (key.equals("MAIN_domAmt3")) {
                    outputCol.setMessCode("#ce01_trdg.actualAmt# (#ce01_core.domCur#) " + period3);
                    updateCols.add(key);
                }
                else if (key.equals("MAIN_domAmt4")) {
                    outputCol.setMessCode("#ce01_trdg.actualAmt# (#ce01_core.domCur#) " + period4);
                    updateCols.add(key);
                }
                else if (key.equals("MAIN_domAmt5")) {
                    outputCol.setMessCode("#ce01_trdg.actualAmt# (#ce01_core.domCur#) " + period5);
                    updateCols.add(key);
                }
                else if (key.equals("MAIN_repAmt1")) {
                    outputCol.setMessCode("#ce01_trdg.actualAmt# (#ce01_core.reportCur#) " + period1);
                    updateCols.add(key);
                }
                else if (key.equals("MAIN_repAmt2")) {
                    outputCol.setMessCode("#ce01_trdg.actualAmt# (#ce01_core.reportCur#) " + period2);
                    updateCols.add(key);
                }
                else if (key.equals("MAIN_repAmt3")) {
                    outputCol.setMessCode("#ce01_trdg.actualAmt# (#ce01_core.reportCur#) " + period3);
                    updateCols.add(key);
                }
                else if (key.equals("MAIN_repAmt4")) {
                    outputCol.setMessCode("#ce01_trdg.actualAmt# (#ce01_core.reportCur#) " + period4);
                    updateCols.add(key);
                }
                else if (key.equals("MAIN_repAmt5")) {
                    outputCol.setMessCode("#ce01_trdg.actualAmt# (#ce01_core.reportCur#) " + period5);
                    updateCols.add(key);
                }
                else if (key.equals("MAIN_domStdAmt1")) {
                    outputCol.setMessCode("#ce01_trdg.stdAmt# (#ce01_core.domCur#) " + period1);
                    updateCols.add(key);
                }
                else if (key.equals("MAIN_domStdAmt2")) {
                    outputCol.setMessCode("#ce01_trdg.stdAmt# (#ce01_core.domCur#) " + period2);
                    updateCols.add(key);
                }
                else if (key.equals("MAIN_domStdAmt3")) {
                    outputCol.setMessCode("#ce01_trdg.stdAmt# (#ce01_core.domCur#) " + period3);
                    updateCols.add(key);
                }
                else if (key.equals("MAIN_domStdAmt4")) {
                    outputCol.setMessCode("#ce01_trdg.stdAmt# (#ce01_core.domCur#) " + period4);
                    updateCols.add(key);
                }
                else if (key.equals("MAIN_domStdAmt5")) {
                    outputCol.setMessCode("#ce01_trdg.stdAmt# (#ce01_core.domCur#) " + period5);
                    updateCols.add(key);
                }
                else if (key.equals("MAIN_repStdAmt1")) {
                    outputCol.setMessCode("#ce01_trdg.stdAmt# (#ce01_core.reportCur#) " + period1);
                    updateCols.add(key);
                }
                else if (key.equals("MAIN_repStdAmt2")) {
                    outputCol.setMessCode("#ce01_trdg.stdAmt# (#ce01_core.reportCur#) " + period2);
                    updateCols.add(key);
                }
                else if (key.equals("MAIN_repStdAmt3")) {
                    outputCol.setMessCode("#ce01_trdg.stdAmt# (#ce01_core.reportCur#) " + period3);
                    updateCols.add(key);
                }
                else if (key.equals("MAIN_repStdAmt4")) {
                    outputCol.setMessCode("#ce01_trdg.stdAmt# (#ce01_core.reportCur#) " + period4);
                    updateCols.add(key);
                }
                else if (key.equals("MAIN_repStdAmt5")) {
                    outputCol.setMessCode("#ce01_trdg.stdAmt# (#ce01_core.reportCur#) " + period5);
                    updateCols.add(key);
                }
                else if (key.equals("MAIN_qty1")) {
                    outputCol.setMessCode("#ce01_core.qty# " + period1);
                    updateCols.add(key);
                }
                else if (key.equals("MAIN_qty2")) {
                    outputCol.setMessCode("#ce01_core.qty# " + period2);
                    updateCols.add(key);
                }
                else if (key.equals("MAIN_qty3")) {
                    outputCol.setMessCode("#ce01_core.qty# " + period3);
                    updateCols.add(key);
                }
                else if (key.equals("MAIN_qty4")) {
                    outputCol.setMessCode("#ce01_core.qty# " + period4);
                    updateCols.add(key);
                }
                else if (key.equals("MAIN_qty5")) {
                    outputCol.setMessCode("#ce01_core.qty# " + period5);
                    updateCols.add(key);
                }
                else if (key.equals("MAIN_stockQty1")) {
                    outputCol.setMessCode("#ce01_core.qty# (#ce01_core.stockUnit#) " + period1);
                    updateCols.add(key);
                }
                else if (key.equals("MAIN_stockQty2")) {
                    outputCol.setMessCode("#ce01_core.qty# (#ce01_core.stockUnit#) " + period2);
                    updateCols.add(key);
                }
                else if (key.equals("MAIN_stockQty3")) {
                    outputCol.setMessCode("#ce01_core.qty# (#ce01_core.stockUnit#) " + period3);
                    updateCols.add(key);
                }
                else if (key.equals("MAIN_stockQty4")) {
                    outputCol.setMessCode("#ce01_core.qty# (#ce01_core.stockUnit#) " + period4);
                    updateCols.add(key);
                }
                else if (key.equals("MAIN_stockQty5")) {
                    outputCol.setMessCode("#ce01_core.qty# (#ce01_core.stockUnit#) " + period5);
                    updateCols.add(key);
                }
            });


        }
        // The set holds just the keys given a new message code, each at most once, since map keys
        // are unique.
        return updateCols;
    }
}
