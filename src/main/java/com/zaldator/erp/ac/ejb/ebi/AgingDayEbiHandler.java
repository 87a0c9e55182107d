/*
 * Relabels and hides columns of a day-based aging report before output. For each output column, an
 * alias made of "AI" plus one or two digits is hidden by setting its id-field flag, unless the
 * text after "AI" is in the cached list stored under "erp_beShowAICode". Columns whose map key
 * starts with "MAIN" then get a label built from the report option's three day limits. Every key
 * that was hidden or relabelled is collected and returned as the set of changed columns.
 */
package com.zaldator.erp.ac.ejb.ebi;

import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.ebi.EbiHandler;
import com.zaldator.core.share.ebi.EbiOutputColumn;
import com.zaldator.core.share.lib.ConvertLib;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds no fields; each call builds its own pattern, cache reference and result set.
 */
public class AgingDayEbiHandler implements EbiHandler {

    /**
     * Changes the given EbiOutputColumn objects in place and returns their map keys; an empty set
     * means nothing changed, which is also the result for a null or empty map.
     */
    @Override
    public Set<String> handleOutputCol(Map<String, EbiOutputColumn> ebiOutputCols, Map<String, Object> reportOption) {

        // Read once per call and shared by every loop pass; it holds the codes, without the "AI"
        // prefix, whose columns stay visible.
        List<String> aiList = (List<String>) CawCache.getObject("erp_beShowAICode", 0);
        // Compiled once per call rather than once per column.
        final Pattern aiFormatPattern = Pattern.compile("AI\\d{1,2}");
        // Handle output columns. Return the columns to be updated.
        final Set<String> updateCols = new HashSet<>();
        // A null or empty map skips the loop, so the empty set is returned.
        if(ebiOutputCols != null && ebiOutputCols.size() > 0) {
            // Inside this lambda a return ends only the current entry, like continue in a loop;
            // updateCols can be filled because it is a final local.
            ebiOutputCols.forEach((key, outputCol) -> {
                // Hide AI column
                String queryAlias = outputCol.getQueryAlias();
                // The null check keeps startsWith off a missing alias, and the cheap prefix test
                // skips the regex for most aliases.
                if(queryAlias != null && queryAlias.startsWith("AI")) {
                    Matcher aiFormatMatcher = aiFormatPattern.matcher(queryAlias);
                    // matches() needs the whole alias to be "AI" plus one or two digits, so
                    // "AI12X" does not pass. The list lookup uses the text after the "AI" prefix.
                    // aiList is not null-checked, so a matching alias needs the cache entry to
                    // exist.
                    if (aiFormatMatcher.matches() && !queryAlias.substring(2).isEmpty() && !aiList.contains(queryAlias.substring(2))) {
                        // Hide AI Column if it found, not empty & not shown.
                        outputCol.setIdField(true);
                        // Because updateCols is a set, a MAIN key that is hidden here and also
                        // relabelled below is returned once.
                        updateCols.add(key);
                    }
                }

                // Handle Main queries
                if(!key.startsWith("MAIN")) return;

                // All three limits stay 0 when neither option family is present, giving labels
                // such as "(0 - 0 #ce01_core.day#)" and "(1 - 0 #ce01_core.day#)".
                int ending2 = 0;
                int ending3 = 0;
                int ending4 = 0;
                // Only ending2 and period2 are tested. If ending2 is present, the ending keys win
                // and ending3 and ending4 come from that family even when period keys are also
                // set.
                if(reportOption.get("ending2") != null) {
                    ending2 = ConvertLib.toInteger(reportOption.get("ending2"));
                    ending3 = ConvertLib.toInteger(reportOption.get("ending3"));
                    ending4 = ConvertLib.toInteger(reportOption.get("ending4"));
                } else if(reportOption.get("period2") != null) {
                    ending2 = ConvertLib.toInteger(reportOption.get("period2"));
                    ending3 = ConvertLib.toInteger(reportOption.get("period3"));
                    ending4 = ConvertLib.toInteger(reportOption.get("period4"));
                }

                // Each bucket starts one day after the previous limit. With ending2=30, ending3=60
                // and ending4=90 the labels read "(0 - 30 #ce01_core.day#)", "(31 - 60
                // #ce01_core.day#)", "(61 - 90 #ce01_core.day#)" and "(#ce01_core.over# 90
                // #ce01_core.day#)". These strings are built for every MAIN key, even one that
                // matches no branch below.
                String period2 =  "(0 - "+ ending2 +" #ce01_core.day#)" ;
                String period3 =  "("+ (ending2 + 1) +" - " + ending3 +" #ce01_core.day#)" ;
                String period4 =  "("+ (ending3 + 1) +" - " + ending4 +" #ce01_core.day#)" ;
                String period5 =  "(#ce01_core.over# " + ending4 + " #ce01_core.day#)" ;

                // Bucket 1 is a fixed not-yet-due label, and buckets 2 to 5 use period2 to
                // period5. The dom and report keys add a currency token, and the Rev keys add a
                // revalued token after it. A MAIN key not listed here keeps its label and is
                // returned only if the AI step hid it.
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
        // The set holds map keys, not query aliases, so callers match it against the keys of
        // ebiOutputCols.
        return updateCols;
    }
}
