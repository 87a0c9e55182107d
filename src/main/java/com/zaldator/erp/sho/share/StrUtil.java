package com.zaldator.erp.sho.share;

import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text helpers of the sho utilities: keys joined with "-_-" as SqlTableUtil.getKey joins them,
 * SQL text built from "?" templates, padding and case of the first letter.
 */
public class StrUtil {

    /** A bracketed name of a formula, brackets included: "[invAmt]". */
    public static Pattern extract_bracket_content = Pattern.compile("\\[[^\\[\\]]*\\]");

    /** The text with its first letter upper-cased; "" for null or "". */
    public static String captureName(String str) {
        return captilizeFrist(str);
    }

    public static String captilizeFrist(String str) {
        if (str == null || str.isEmpty()) {
            return "";
        }
        return Character.toUpperCase(str.charAt(0)) + str.substring(1);
    }

    public static String lowerizeFrist(String str) {
        if (str == null || str.isEmpty()) {
            return "";
        }
        return Character.toLowerCase(str.charAt(0)) + str.substring(1);
    }

    /** The text centred in width characters, the odd space going right; longer text is whole. */
    public static String center(String str, int width) {
        int pad = width - str.length();
        if (pad <= 0) {
            return str;
        }
        return repeat(' ', pad / 2) + str + repeat(' ', pad - pad / 2);
    }

    /** The text right-aligned in width characters. */
    public static String leftPad(String str, int width) {
        return StringLib.padl(str, width, ' ');
    }

    /** The text left-aligned in width characters. */
    public static String rightPad(String str, int width) {
        return StringLib.padr(str, width, ' ');
    }

    /**
     * The values joined with "-_-", the key that SqlTableUtil.getKey gives for the same values:
     * contact("5", "Anne") gives "5-_-Anne". As in getKey, empty values at the start add no
     * separator.
     */
    public static String contact(Serializable... values) {
        StringBuilder key = new StringBuilder();
        for (Serializable value : values) {
            if (key.length() > 0) {
                key.append("-_-");
            }
            key.append(ConvertLib.toString(value));
        }
        return key.toString();
    }

    /** The values joined with the separator. */
    public static String contact(String[] values, String separator) {
        return String.join(separator, values);
    }

    public static String contactWitchComma(List<String> values) {
        return String.join(",", values);
    }

    public static boolean isIn(String value, String... candidates) {
        for (String candidate : candidates) {
            if (candidate != null && candidate.equals(value)) {
                return true;
            }
        }
        return false;
    }

    public static boolean ifAnyEmptyStrings(String... values) {
        for (String value : values) {
            if (StringLib.isEmpty(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The values (a collection, an array or one value) for "in (?)" of genSqlStrObjects: each
     * value's quotes doubled, joined with "','", so that the quotes genSqlStrObjects puts around
     * it give '1','2','3'.
     */
    public static String forIn(Object values) {
        List<String> items = new ArrayList<>();
        for (Object value : toList(values)) {
            items.add(ConvertLib.toString(value).replace("'", "''"));
        }
        return String.join("','", items);
    }

    /** The ids as an SQL list in parentheses: "(1,2,3)". */
    public static String forInWithParenthses(long[] ids) {
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < ids.length; i++) {
            sb.append(i > 0 ? "," : "").append(ids[i]);
        }
        return sb.append(')').toString();
    }

    /** The SQL with each "?" replaced, in turn, by the next value as it is. */
    public static String genSqlStr(String sql, String[] values) {
        return replaceInTurn(sql, '?', values);
    }

    /** The text with each mark replaced, in turn, by the next value. */
    private static String replaceInTurn(String text, char mark, String[] values) {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        for (String value : values) {
            int at = text.indexOf(mark, from);
            if (at < 0) {
                break;
            }
            sb.append(text, from, at).append(value);
            from = at + 1;
        }
        return sb.append(text.substring(from)).toString();
    }

    /**
     * The SQL with each "?" replaced, in turn, by the next value as an SQL literal: numbers as
     * they are, booleans as 1 or 0, dates as 'yyyy-MM-dd' (with the time of day when they have
     * one), null as NULL, any other value between single quotes as its text stands (see forIn).
     */
    public static String genSqlStrObjects(String sql, Object... values) {
        String[] literals = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            literals[i] = sqlLiteral(values[i]);
        }
        return genSqlStr(sql, literals);
    }

    /**
     * The message with "$1", "$2", ... replaced by the values of that position; a message without
     * numbered marks has each "$" replaced by the next value in turn.
     */
    public static String replaceStrWith$(String message, Object... values) {
        if (message == null) {
            return "";
        }
        if (Pattern.compile("\\$\\d").matcher(message).find()) {
            Matcher m = Pattern.compile("\\$(\\d+)").matcher(message);
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                int index = Integer.parseInt(m.group(1)) - 1;
                String value = index >= 0 && index < values.length ? ConvertLib.toString(values[index]) : m.group();
                m.appendReplacement(sb, Matcher.quoteReplacement(value));
            }
            return m.appendTail(sb).toString();
        }
        String[] texts = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            texts[i] = ConvertLib.toString(values[i]);
        }
        return replaceInTurn(message, '$', texts);
    }

    private static String sqlLiteral(Object value) {
        if (value == null) {
            return "NULL";
        } else if (value instanceof Number) {
            return ConvertLib.toString(value);
        } else if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        } else if (value instanceof Date) {
            return "'" + ConvertLib.toString(value) + "'";
        }
        return "'" + value + "'";
    }

    private static List<Object> toList(Object values) {
        List<Object> list = new ArrayList<>();
        if (values instanceof Collection) {
            list.addAll((Collection<?>) values);
        } else if (values != null && values.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(values); i++) {
                list.add(Array.get(values, i));
            }
        } else if (values != null) {
            list.add(values);
        }
        return list;
    }

    private static String repeat(char c, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(c);
        }
        return sb.toString();
    }
}
