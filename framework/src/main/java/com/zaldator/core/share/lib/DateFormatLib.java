package com.zaldator.core.share.lib;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date text in and out. Parsing is strict: text that does not match a pattern in full gives null.
 */
public class DateFormatLib {

    /** Patterns tried, in order, when no pattern is given. */
    private static final String[] PATTERNS = {"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm",
        "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd",
        "yyyyMMddHHmmss", "yyyyMMdd"};

    public static String date2Str(Date date, String pattern) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat(pattern).format(date);
    }

    public static Date str2Date(String text, String pattern) {
        return createDate(text, pattern);
    }

    /**
     * Reads text in any of the usual forms ("2024-01-31", "2024-01-31 13:05:00", "2024/01/31",
     * "20240131", ...); null when none fits.
     */
    public static Date createDate(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        for (String pattern : PATTERNS) {
            Date date = parse(text.trim(), pattern);
            if (date != null) {
                return date;
            }
        }
        return null;
    }

    /**
     * Reads text in the given pattern; an empty pattern tries the usual forms.
     */
    public static Date createDate(String text, String pattern) {
        if (pattern == null || pattern.isEmpty()) {
            return createDate(text);
        }
        if (text == null) {
            return null;
        }
        return parse(text.trim(), pattern);
    }

    /** Date and time of day, "yyyy-MM-dd HH:mm:ss". */
    public static String getOrgDateFormat(Date date) {
        return date2Str(date, "yyyy-MM-dd HH:mm:ss");
    }

    /** Date only, "yyyy-MM-dd". */
    public static String getDateFormat(Date date) {
        return date2Str(date, "yyyy-MM-dd");
    }

    private static Date parse(String text, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        Date date = format.parse(text, pos);
        if (date == null || pos.getIndex() != text.length()) {
            return null;
        }
        return date;
    }
}
