/*
 * Relabels and hides columns of a month-based aging report before output. An output alias of "AI"
 * plus one or two digits is hidden unless those digits are in the cached "erp_beShowAICode" list.
 * For keys starting with "MAIN", the labels name month ranges rather than day counts. The as-at
 * date is resolved once per call from the report options, and each bucket limit is combined with
 * it through EbiHandlerUtil.getYear and jmisSimpleMonth. The user's language picks between a
 * year-then-month layout and a month/year layout, and every changed key is returned as a set.
 */
package com.zaldator.erp.ac.ejb.ebi;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.server.CawCache;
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
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds no fields; every value it uses is built inside handleOutputCol on each call.
 */
public class AgingMonthEbiHandler implements EbiHandler {

    /**
     * Changes the given columns in place and returns their map keys. reportOption is read before
     * the column map is checked, so it must be non-null even when there are no columns.
     */
    @Override
    public Set<String> handleOutputCol(Map<String,EbiOutputColumn> ebiOutputCols, Map<String,Object> reportOption) {

        // Codes, without the "AI" prefix, whose columns stay visible; read once and shared by
        // every loop pass.
        List<String> aiList = (List<String>) CawCache.getObject("erp_beShowAICode", 0);
        final Pattern aiFormatPattern = Pattern.compile("AI\\d{1,2}");
        // Handle output columns. Return the columns to be updated.
        final Set<String> updateCols = new HashSet<>();
        // dateAsAt takes priority and eDate is the fallback. The chosen value is converted through
        // FormulaLib with the DATE return type, and the resulting string is then tested for
        // emptiness.
        String asAt = FormulaLib.convert(reportOption.get("dateAsAt") == null ? reportOption.get("eDate") : reportOption.get("dateAsAt"), FormulaReturnType.DATE);
        // An empty conversion result falls back to DateLib.getMaxDate() instead of being parsed.
        // Resolving the date once, outside the loop, gives every MAIN label the same as-at date,
        // and declaring it final lets the lambda capture it.
        final Date dateAsAt = asAt.isEmpty() ? DateLib.getMaxDate() : DateLib.parseDate(asAt);

        // With a null or empty map the loop is skipped and the empty set is returned.
        if(ebiOutputCols != null && ebiOutputCols.size() > 0) {
            ebiOutputCols.forEach((key, outputCol) -> {
                // Hide AI column
                String queryAlias = outputCol.getQueryAlias();
                // The whole alias must be "AI" plus one or two digits. It is hidden only when
                // those digits are missing from aiList, so the cache entry must exist for any such
                // alias.
                if(queryAlias != null && queryAlias.startsWith("AI")) {
                    Matcher aiFormatMatcher = aiFormatPattern.matcher(queryAlias);
                    if (aiFormatMatcher.matches() && !queryAlias.substring(2).isEmpty() && !aiList.contains(queryAlias.substring(2))) {
                        // Hide AI Column if it found, not empty & not shown.
                        outputCol.setIdField(true);
                        // A key hidden here and also relabelled below stays in the set once.
                        updateCols.add(key);
                    }
                }

                // Handle Main queries
                if(!key.startsWith("MAIN")) return;
                // Without a current user, lang stays empty, so isChinese is false and the
                // month/year layout is used. The language is read again for each MAIN entry.
                String lang = "";
                UserDto user = CawContext.getUser();
                if (user != null) {
                    lang = user.getLang();
                }
                // Matching MessLib.sys_tw or MessLib.sys_cn switches every label below to the
                // year-then-month form. That form uses the three-argument EbiHandlerUtil overloads
                // and puts no slash between year and month.
                boolean isChinese = lang.equals(MessLib.sys_tw) || lang.equals(MessLib.sys_cn);

                // The limits default to 0 when neither ending2 nor period2 is set. The ending keys
                // take priority, and ending3 and ending4 are read from the same family as the key
                // that was found.
                int ending2 = 0;
                int ending3 = 0;
                int ending4 = 0;
                if(reportOption.get("ending2") != null) {
                    ending2 = ConvertLib.toInteger(reportOption.get("ending2"));
                    ending3 = ConvertLib.toInteger(reportOption.get("ending3"));
                    ending4 = ConvertLib.toInteger(reportOption.get("ending4"));
                } else if(reportOption.get("period2") != null) {
                    ending2 = ConvertLib.toInteger(reportOption.get("period2"));
                    ending3 = ConvertLib.toInteger(reportOption.get("period3"));
                    ending4 = ConvertLib.toInteger(reportOption.get("period4"));
                }

                // A period string left empty here gives a label holding only the
                // outstanding-amount token and a trailing space.
                String period2 = "";
                String period3 = "";
                String period4 = "";
                String period5 = "";

                // Bucket 2 is a range from ending2 to 0 when ending2 is positive; otherwise only
                // the value 0 is shown. Each range writes its larger limit first, so ending2=3
                // gives "(month/year for 3 - month/year for 0)".
                if(ending2 > 0) {
                    if(isChinese) {
                        period2 =  "("+EbiHandlerUtil.getYear(dateAsAt, ending2, isChinese) + EbiHandlerUtil.jmisSimpleMonth(dateAsAt, ending2, isChinese) + " - "+ EbiHandlerUtil.getYear(dateAsAt, 0, isChinese) + EbiHandlerUtil.jmisSimpleMonth(dateAsAt, 0, isChinese) + ")";
                    } else {
                        period2 = "("+EbiHandlerUtil.jmisSimpleMonth(dateAsAt, ending2) + "/" + EbiHandlerUtil.getYear(dateAsAt, ending2) + " - "+EbiHandlerUtil.jmisSimpleMonth(dateAsAt, 0) + "/" + EbiHandlerUtil.getYear(dateAsAt, 0)+")";
                    }
                } else {
                    if(isChinese) {
                        period2 = "("+ EbiHandlerUtil.getYear(dateAsAt, 0, isChinese) + EbiHandlerUtil.jmisSimpleMonth(dateAsAt, 0, isChinese) + ")";
                    } else {
                        period2 = "("+ EbiHandlerUtil.jmisSimpleMonth(dateAsAt, 0) + "/" + EbiHandlerUtil.getYear(dateAsAt, 0) + ")";
                    }
                }

                // Bucket 3 covers ending2+1 to ending3. A gap above 1 gives a range, a gap of
                // exactly 1 gives the single value ending3, and a gap of 0 or less leaves period3
                // empty. For example, ending2=2 and ending3=5 give a range written from 5 to 3.
                if(ending3 - ending2 > 1){
                    if(isChinese) {
                        period3 = "("+EbiHandlerUtil.getYear(dateAsAt, ending3, isChinese) + EbiHandlerUtil.jmisSimpleMonth(dateAsAt, ending3, isChinese) + " - "+ EbiHandlerUtil.getYear(dateAsAt, ending2+1, isChinese) + EbiHandlerUtil.jmisSimpleMonth(dateAsAt, ending2+1, isChinese) + ")";
                    } else {
                        period3 = "("+EbiHandlerUtil.jmisSimpleMonth(dateAsAt, ending3) + "/" + EbiHandlerUtil.getYear(dateAsAt, ending3) + " - "+EbiHandlerUtil.jmisSimpleMonth(dateAsAt, ending2+1) + "/" + EbiHandlerUtil.getYear(dateAsAt, ending2+1)+")";
                    }
                } else if (ending3 - ending2 == 1) {
                    if(isChinese) {
                        period3 = "("+ EbiHandlerUtil.getYear(dateAsAt, ending3, isChinese) + EbiHandlerUtil.jmisSimpleMonth(dateAsAt, ending3, isChinese) +")";
                    } else {
                        period3 = "("+ EbiHandlerUtil.jmisSimpleMonth(dateAsAt, ending3) + "/" + EbiHandlerUtil.getYear(dateAsAt, ending3) +")";
                    }
                }

                // Bucket 4 follows the same rule on ending4 minus ending3. For example, ending3=5
                // and ending4=6 have a gap of 1, so only the value 6 appears.
                if(ending4 - ending3 > 1){
                    if(isChinese) {
                        period4 = "("+EbiHandlerUtil.getYear(dateAsAt, ending4, isChinese) + EbiHandlerUtil.jmisSimpleMonth(dateAsAt, ending4, isChinese) + " - "+ EbiHandlerUtil.getYear(dateAsAt, ending3+1, isChinese) + EbiHandlerUtil.jmisSimpleMonth(dateAsAt, ending3+1, isChinese) + ")";
                    } else {
                        period4 = "("+EbiHandlerUtil.jmisSimpleMonth(dateAsAt, ending4) + "/" + EbiHandlerUtil.getYear(dateAsAt, ending4) + " - " + EbiHandlerUtil.jmisSimpleMonth(dateAsAt, ending3+1) + "/" + EbiHandlerUtil.getYear(dateAsAt, ending3+1) + ")";
                    }
                } else if (ending4 - ending3 == 1) {
                    if(isChinese) {
                        period4 = "("+ EbiHandlerUtil.getYear(dateAsAt, ending4, isChinese) + EbiHandlerUtil.jmisSimpleMonth(dateAsAt, ending4, isChinese) + ")";
                    } else {
                        period4 = "("+ EbiHandlerUtil.jmisSimpleMonth(dateAsAt, ending4) + "/" + EbiHandlerUtil.getYear(dateAsAt, ending4) + ")";
                    }
                }

                // Bucket 5 is always built, from ending4 alone. Its ce01_core.before word is
                // looked up now through CawGlobal.getMess rather than written as a # token. The
                // Chinese form puts that word after the date, and the other form puts it before.
                if(isChinese) {
                    period5 = EbiHandlerUtil.getYear(dateAsAt, ending4, isChinese) + EbiHandlerUtil.jmisSimpleMonth(dateAsAt, ending4, isChinese) + CawGlobal.getMess("ce01_core.before");
                    period5 = "("+period5+")";
                } else {
                    period5 = CawGlobal.getMess("ce01_core.before")+" "+EbiHandlerUtil.jmisSimpleMonth(dateAsAt, ending4) + "/" + EbiHandlerUtil.getYear(dateAsAt, ending4);
                    period5 = "("+period5+")";
                }

                // Bucket 1 is a fixed not-yet-due label, and buckets 2 to 5 use period2 to
                // period5. The dom and report keys add a currency token, and the Rev keys add a
                // revalued token after it. Any other MAIN key keeps its label.
                if(key.equals("MAIN_outAmt1")) {

                    outputCol.setMessCode("#ce01_core.outstandingAmt# (#ce01_core.notYetDue#)");
                    updateCols.add(key);

                }else if(key.equals("MAIN_outAmt2")) {

                    outputCol.setMessCode("#ce01_core.outstandingAmt# "+ period2);
                    updateCols.add(key);

                }else if(key.equals("MAIN_outAmt3")) {

                    outputCol.setMessCode("#ce01_core.outstandingAmt# "+period3);
                    updateCols.add(key);

                }else if(key.equals("MAIN_outAmt4")) {

                    outputCol.setMessCode("#ce01_core.outstandingAmt# "+period4);
                    updateCols.add(key);

                }else if(key.equals("MAIN_outAmt5")) {

                    outputCol.setMessCode("#ce01_core.outstandingAmt# "+period5);
                    updateCols.add(key);

                }else if(key.equals("MAIN_domOutAmt1")) {

                    outputCol.setMessCode("#ce01_core.outstandingAmt# (#ce01_core.notYetDue#) (#ce01_core.domCur#)");
                    updateCols.add(key);

                } else if(key.equals("MAIN_domOutAmt2")) {

                    outputCol.setMessCode("#ce01_core.outstandingAmt# "+period2+ " (#ce01_core.domCur#)");
                    updateCols.add(key);

                }else if(key.equals("MAIN_domOutAmt3")) {

                    outputCol.setMessCode("#ce01_core.outstandingAmt# "+period3+ " (#ce01_core.domCur#)");
                    updateCols.add(key);

                }else if(key.equals("MAIN_domOutAmt4")) {

                    outputCol.setMessCode("#ce01_core.outstandingAmt# "+period4+ " (#ce01_core.domCur#)");
                    updateCols.add(key);

                }else if(key.equals("MAIN_domOutAmt5")) {

                    outputCol.setMessCode("#ce01_core.outstandingAmt# "+period5+ " (#ce01_core.domCur#)");
                    updateCols.add(key);

                }else if(key.equals("MAIN_reportOutAmt1")) {

                    outputCol.setMessCode("#ce01_core.outstandingAmt# (#ce01_core.notYetDue#) (#ce01_core.reportCur#)");
                    updateCols.add(key);

                } else if(key.equals("MAIN_reportOutAmt2")) {

                    outputCol.setMessCode("#ce01_core.outstandingAmt# "+period2+ " (#ce01_core.reportCur#)");
                    updateCols.add(key);

                } else if(key.equals("MAIN_reportOutAmt3")) {

                    outputCol.setMessCode("#ce01_core.outstandingAmt# "+period3+ " (#ce01_core.reportCur#)");
                    updateCols.add(key);

                } else if(key.equals("MAIN_reportOutAmt4")) {

                    outputCol.setMessCode("#ce01_core.outstandingAmt# "+period4+ " (#ce01_core.reportCur#)");
                    updateCols.add(key);

                } else if(key.equals("MAIN_reportOutAmt5")) {

                    outputCol.setMessCode("#ce01_core.outstandingAmt# "+period5+ " (#ce01_core.reportCur#)");
                    updateCols.add(key);

                }else if(key.equals("MAIN_domOutAmt1Rev")) {

                    outputCol.setMessCode("#ce01_core.outstandingAmt# (#ce01_core.notYetDue#) (#ce01_core.domCur#) (#ce01_core.revalued#)");
                    updateCols.add(key);

                }else if(key.equals("MAIN_domOutAmt2Rev")) {

                    outputCol.setMessCode("#ce01_core.outstandingAmt# "+period2+ " (#ce01_core.domCur#) (#ce01_core.revalued#)");
                    updateCols.add(key);

                }else if(key.equals("MAIN_domOutAmt3Rev")) {

                    outputCol.setMessCode("#ce01_core.outstandingAmt# "+period3+ " (#ce01_core.domCur#) (#ce01_core.revalued#)");
                    updateCols.add(key);

                }else if(key.equals("MAIN_domOutAmt4Rev")) {

                    outputCol.setMessCode("#ce01_core.outstandingAmt# "+period4+ " (#ce01_core.domCur#) (#ce01_core.revalued#)");
                    updateCols.add(key);

                }else if(key.equals("MAIN_domOutAmt5Rev")) {

                    outputCol.setMessCode("#ce01_core.outstandingAmt# "+period5+ " (#ce01_core.domCur#) (#ce01_core.revalued#)");
                    updateCols.add(key);

                }else if(key.equals("MAIN_reportOutAmt1Rev")) {

                    outputCol.setMessCode("#ce01_core.outstandingAmt# (#ce01_core.notYetDue#) (#ce01_core.reportCur#) (#ce01_core.revalued#)");
                    updateCols.add(key);

                } else if(key.equals("MAIN_reportOutAmt2Rev")) {

                    outputCol.setMessCode("#ce01_core.outstandingAmt# "+period2+ " (#ce01_core.reportCur#) (#ce01_core.revalued#)");
                    updateCols.add(key);

                } else if(key.equals("MAIN_reportOutAmt3Rev")) {

                    outputCol.setMessCode("#ce01_core.outstandingAmt# "+period3+ " (#ce01_core.reportCur#) (#ce01_core.revalued#)");
                    updateCols.add(key);

                } else if(key.equals("MAIN_reportOutAmt4Rev")) {

                    outputCol.setMessCode("#ce01_core.outstandingAmt# "+period4+ " (#ce01_core.reportCur#) (#ce01_core.revalued#)");
                    updateCols.add(key);

                } else if(key.equals("MAIN_reportOutAmt5Rev")) {

                    outputCol.setMessCode("#ce01_core.outstandingAmt# "+period5+ " (#ce01_core.reportCur#) (#ce01_core.revalued#)");
                    updateCols.add(key);

                }
            });
        }
        // Map keys, not aliases, are returned, covering both hidden and relabelled columns.
        return updateCols;
    }

}
