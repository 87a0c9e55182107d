package com.zaldator.core.share.lib;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Lenient conversions between the value types that tables, parameters and settings hold. A null or
 * unreadable value gives the type's empty value (0, false, "") rather than an exception.
 */
public class ConvertLib {

    public static Integer toInteger(Object value) {
        if (value instanceof Integer) {
            return (Integer) value;
        }
        return (int) toLong(value).longValue();
    }

    public static Long toLong(Object value) {
        if (value == null) {
            return 0L;
        } else if (value instanceof Long) {
            return (Long) value;
        } else if (value instanceof Number) {
            return ((Number) value).longValue();
        } else if (value instanceof Boolean) {
            return ((Boolean) value) ? 1L : 0L;
        } else if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        String str = value.toString().trim();
        if (str.isEmpty()) {
            return 0L;
        }
        try {
            return Long.parseLong(str);
        } catch (NumberFormatException e) {
            return (long) toDouble(str);
        }
    }

    public static double toDouble(Object value) {
        if (value == null) {
            return 0d;
        } else if (value instanceof Number) {
            return ((Number) value).doubleValue();
        } else if (value instanceof Boolean) {
            return ((Boolean) value) ? 1d : 0d;
        } else if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        String str = value.toString().trim().replace(",", "");
        if (str.isEmpty()) {
            return 0d;
        }
        try {
            return Double.parseDouble(str);
        } catch (NumberFormatException e) {
            return 0d;
        }
    }

    /**
     * True for Boolean true, a non-zero number, and the texts "true", "t", "y", "yes", "on" and
     * "1" in any case.
     */
    public static Boolean toBoolean(Object value) {
        if (value == null) {
            return false;
        } else if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        String str = value.toString().trim().toLowerCase();
        return str.equals("true") || str.equals("t") || str.equals("y") || str.equals("yes")
                || str.equals("on") || str.equals("1");
    }

    /**
     * Null gives ""; a date gives "yyyy-MM-dd", or "yyyy-MM-dd HH:mm:ss" when it holds a time of
     * day; a fractional number is written plainly without trailing zeros (100.50 gives "100.5",
     * 100.0 gives "100").
     */
    public static String toString(Object value) {
        if (value == null) {
            return "";
        } else if (value instanceof String) {
            return (String) value;
        } else if (value instanceof Date) {
            Date date = (Date) value;
            return date.equals(DateLib.toStartTime(date)) ? DateLib.dateToString(date) : DateLib.dateTimeToString(date);
        } else if (value instanceof Double || value instanceof Float || value instanceof BigDecimal) {
            double d = ((Number) value).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                return value.toString();
            }
            BigDecimal decimal = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
            if (decimal.signum() == 0) {
                return "0";
            }
            return decimal.stripTrailingZeros().toPlainString();
        } else if (value instanceof byte[]) {
            return new String((byte[]) value);
        }
        return value.toString();
    }

    public static Date toDate(String value) {
        return DateFormatLib.createDate(value);
    }
}
