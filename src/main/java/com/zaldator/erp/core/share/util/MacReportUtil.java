package com.zaldator.erp.core.share.util;

import com.zaldator.core.share.data.ireport.CawReportDataSet;

import org.jsoup.parser.Parser;

public class MacReportUtil {

    /**
     * Names the result set after row: it becomes alias, standing for tableName. Returns its row,
     * the one the next call is given.
     */
    public static int setAlias(CawReportDataSet reData, int row, String alias, String tableName) {
        int next = row + 1;
        reData.setAlias(next, alias, tableName);
        return next;
    }

    /** HTML as plain text: line breaks and paragraph ends become newlines, tags go. */
    public static String br2nl(String html) {
        if (html == null || html.isEmpty()) {
            return "";
        }
        String text = html.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("(?i)</(p|div|li)>", "\n").replaceAll("<[^>]*>", "");
        return Parser.unescapeEntities(text, false).replaceAll("\n+$", "");
    }
}
