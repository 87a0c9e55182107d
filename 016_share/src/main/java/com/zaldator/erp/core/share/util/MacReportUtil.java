package com.zaldator.erp.core.share.util;

import com.zaldator.core.share.data.ireport.CawReportDataSet;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;
import org.jsoup.safety.Safelist;

/**
 * Helpers for report providers and for text kept as HTML.
 */
public class MacReportUtil {

    /**
     * Names the result set after index: the providers start at -1 and chain the returned index, so
     * the n-th call names result set n-1 (the order of the procedure's result sets).
     */
    public static int setAlias(CawReportDataSet reData, int index, String alias, String tableName) {
        int next = index + 1;
        reData.setAlias(next, alias, tableName);
        return next;
    }

    /**
     * HTML to plain text: br gives a line break, p a blank line before its text, other markup is
     * dropped and entities are decoded. Markup-only text such as "<p><br></p>" gives "".
     */
    public static String br2nl(String html) {
        if (html == null || html.isEmpty()) {
            return "";
        }
        Document.OutputSettings settings = new Document.OutputSettings().prettyPrint(false);
        Document document = Jsoup.parse(html);
        document.outputSettings(settings);
        document.select("br").after("\\n");
        document.select("p").before("\\n\\n");
        String text = document.html().replace("\\n", "\n");
        text = Jsoup.clean(text, "", Safelist.none(), settings);
        return Parser.unescapeEntities(text, false).trim();
    }
}
