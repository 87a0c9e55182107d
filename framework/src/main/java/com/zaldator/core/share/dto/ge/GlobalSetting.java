/*
 * The constructor builds the global options from row 1 of a SqlTable, keeping a built-in default
 * for any column that is absent or holds empty text. The getters then expose the values read-only.
 * The mail columns are gathered into one EmailServerCfg.
 */
package com.zaldator.core.share.dto.ge;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.email.EmailServerCfg;

import java.io.Serializable;

/** The program's global options, as the row of the globalsetting table holds them. */
public class GlobalSetting implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private String dateFormat = "yyyy-MM-dd";
    private String docDateSeparator = "-";
    private String docDateSequence = "YMD";
    private int docDateLanguage;
    private boolean enableMaximum;
    private String cordchatServer = "";
    private String cordchatToken = "";
    private EmailServerCfg emailServerCfg = new EmailServerCfg();

    /** The options of the table's first row; the defaults when it has none. */
    public GlobalSetting(SqlTable table) {
        // A null or empty table leaves every field at its initializer: id 0, date format
        // yyyy-MM-dd, and an EmailServerCfg on port 25.
        if (table == null || table.size() == 0) {
            return;
        }
        // id is read directly from row 1. The other columns are first checked with isFieldExist.
        id = table.getLong(1, "id");
        // Each text field passes its own current value as the default, so a missing column or a
        // null or empty value keeps it. For example, an empty dateFormat leaves yyyy-MM-dd.
        dateFormat = text(table, "dateFormat", dateFormat);
        docDateSeparator = text(table, "docDateSeparator", docDateSeparator);
        docDateSequence = text(table, "docDateSequence", docDateSequence);
        // Numbers and flags have no empty-text case, so only a missing column is guarded against,
        // and that leaves 0 or false.
        if (table.isFieldExist("docDateLanguage")) {
            docDateLanguage = table.getInteger(1, "docDateLanguage");
        }
        if (table.isFieldExist("enableMaximum")) {
            enableMaximum = table.getBoolean(1, "enableMaximum");
        }
        cordchatServer = text(table, "cordchatServer", cordchatServer);
        cordchatToken = text(table, "cordchatToken", cordchatToken);
        // Each mail text field falls back to an empty string. The port falls back to 25 only when
        // its column is absent.
        emailServerCfg = new EmailServerCfg(text(table, "emailAddr", ""), text(table, "emailUser", ""),
                text(table, "emailHost", ""), table.isFieldExist("emailPort") ? table.getInteger(1, "emailPort") : 25,
                text(table, "emailPassword", ""));
    }

    /**
     * Reads row 1 only, so any rows after the first are ignored.
     */
    private static String text(SqlTable table, String field, String def) {
        if (!table.isFieldExist(field)) {
            return def;
        }
        String value = table.getString(1, field);
        return value == null || value.isEmpty() ? def : value;
    }

    public long getId() {
        return id;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public String getDocDateSeparator() {
        return docDateSeparator;
    }

    public String getDocDateSequence() {
        return docDateSequence;
    }

    public int getDocDateLanguage() {
        return docDateLanguage;
    }

    public boolean isEnableMaximum() {
        return enableMaximum;
    }

    public String getCordchatServer() {
        return cordchatServer;
    }

    public String getCordchatToken() {
        return cordchatToken;
    }

    public EmailServerCfg getEmailServerCfg() {
        return emailServerCfg;
    }
}
