package com.zaldator.core.share.lib;

import java.time.LocalDate;
import java.util.Calendar;
import java.util.Date;

/**
 * Date arithmetic and formatting. The empty date is 1900-01-01 00:00:00 and the open-ended date
 * 9999-12-31. A date part is a {@link DatePart} or a short name: "y"/"year", "q"/"quarter",
 * "m"/"month", "d"/"day", "h"/"hour", "mm"/"mi"/"minute", "s"/"ss"/"second".
 */
public class DateLib {

    private static final long EMPTY_TIME = new Calendar.Builder().setDate(1900, Calendar.JANUARY, 1).build().getTimeInMillis();

    private static final long MAX_DATE = new Calendar.Builder().setDate(9999, Calendar.DECEMBER, 31).build().getTimeInMillis();

    public static String dateToString(Date date) {
        return DateFormatLib.date2Str(date, "yyyy-MM-dd");
    }

    public static String dateTimeToString(Date date) {
        return DateFormatLib.date2Str(date, "yyyy-MM-dd HH:mm:ss");
    }

    public static String timeToString(Date date) {
        return DateFormatLib.date2Str(date, "HH:mm:ss");
    }

    public static String formatDate(Date date, String pattern) {
        return DateFormatLib.date2Str(date, pattern);
    }

    /** The day that the text names, at 00:00; null when the text is no date. */
    public static Date parseDate(String text) {
        Date date = DateFormatLib.createDate(text);
        return date == null ? null : toStartTime(date);
    }

    public static Date parseDateTime(String text) {
        return DateFormatLib.createDate(text);
    }

    /**
     * The moment of a day text and a time of day text, as its callers give them ("2024-01-31" or
     * "2024-01-31 00:00:00", and "13:05", "9:00" or "13:05:00"); an empty time gives the day as its
     * text reads. Null when the text is no date.
     */
    public static Date createDate(String dateText, String timeText) {
        if (timeText == null || timeText.trim().isEmpty() || dateText == null) {
            return DateFormatLib.createDate(dateText);
        }
        String day = dateText.trim().split("[ T]")[0];
        return DateFormatLib.createDate(day + " " + timeText.trim());
    }

    public static Date createDateWithFormat(String text, String pattern) {
        return DateFormatLib.createDate(text, pattern);
    }

    /** Today at 00:00. */
    public static Date getCurDate() {
        return toStartTime(new Date());
    }

    /** Now, to the millisecond. */
    public static Date getCurTime() {
        return new Date();
    }

    /** The empty date, 1900-01-01 00:00:00; a new instance on each call. */
    public static Date getEmptyTime() {
        return new Date(EMPTY_TIME);
    }

    /** The open-ended date, 9999-12-31 00:00:00. */
    public static Date getMaxDate() {
        return new Date(MAX_DATE);
    }

    /** True for null and for any time on or before the empty date's day. */
    public static boolean isEmptyDate(Date date) {
        return date == null || toStartTime(date).getTime() <= EMPTY_TIME;
    }

    /** True when both fall on the same day (or both are null). */
    public static boolean isEqualsDate(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            return date1 == date2;
        }
        return toStartTime(date1).equals(toStartTime(date2));
    }

    public static Date toStartTime(Date date) {
        if (date == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /** The last second of the day, 23:59:59. */
    public static Date toEndTime(Date date) {
        if (date == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(toStartTime(date));
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        return cal.getTime();
    }

    /**
     * Adds amount parts to the date; adding a month to Jan 31 gives the last day of February.
     */
    public static Date dateAdd(Date date, int amount, Object part) {
        if (date == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int field = calendarField(part);
        if (field == QUARTER) {
            cal.add(Calendar.MONTH, amount * 3);
        } else {
            cal.add(field, amount);
        }
        return cal.getTime();
    }

    /**
     * How many parts the second date lies after the first (negative when before). Days, months,
     * quarters and years count calendar boundaries, so 31 Jan to 1 Feb is 1 day and 1 month; hours,
     * minutes and seconds count whole elapsed units.
     */
    public static int dateDiff(Date from, Date to, Object part) {
        int field = calendarField(part);
        Calendar c1 = Calendar.getInstance();
        c1.setTime(from);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(to);
        int years = c2.get(Calendar.YEAR) - c1.get(Calendar.YEAR);
        switch (field) {
            case Calendar.YEAR:
                return years;
            case QUARTER:
                return years * 4 + c2.get(Calendar.MONTH) / 3 - c1.get(Calendar.MONTH) / 3;
            case Calendar.MONTH:
                return years * 12 + c2.get(Calendar.MONTH) - c1.get(Calendar.MONTH);
            case Calendar.DATE:
                return (int) (epochDay(c2) - epochDay(c1));
            case Calendar.HOUR_OF_DAY:
                return (int) ((to.getTime() - from.getTime()) / 3600000L);
            case Calendar.MINUTE:
                return (int) ((to.getTime() - from.getTime()) / 60000L);
            default:
                return (int) ((to.getTime() - from.getTime()) / 1000L);
        }
    }

    /**
     * The part of the date as text: year "2024", quarter "1".."4", month "1".."12", day of month
     * "1".."31", hour "0".."23".
     */
    public static String dateValue(Date date, Object part) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int field = calendarField(part);
        if (field == QUARTER) {
            return String.valueOf(cal.get(Calendar.MONTH) / 3 + 1);
        } else if (field == Calendar.MONTH) {
            return String.valueOf(cal.get(Calendar.MONTH) + 1);
        }
        return String.valueOf(cal.get(field));
    }

    private static final int QUARTER = -1;

    private static long epochDay(Calendar cal) {
        // Counted on the calendar date alone, so a change of summer time does not shift the result.
        return LocalDate.of(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE)).toEpochDay();
    }

    private static int calendarField(Object part) {
        if (part instanceof DatePart) {
            switch ((DatePart) part) {
                case Year:
                    return Calendar.YEAR;
                case Quarter:
                    return QUARTER;
                case Month:
                    return Calendar.MONTH;
                case Hour:
                    return Calendar.HOUR_OF_DAY;
                default:
                    return Calendar.DATE;
            }
        }
        String name = String.valueOf(part).trim();
        switch (name.toLowerCase()) {
            case "y":
            case "yy":
            case "yyyy":
            case "year":
                return Calendar.YEAR;
            case "q":
            case "qq":
            case "quarter":
                return QUARTER;
            case "m":
            case "month":
                return Calendar.MONTH;
            case "d":
            case "dd":
            case "day":
            case "day_month":
                return Calendar.DATE;
            case "h":
            case "hh":
            case "hour":
                return Calendar.HOUR_OF_DAY;
            case "mm":
            case "mi":
            case "n":
            case "minute":
                return Calendar.MINUTE;
            case "s":
            case "ss":
            case "second":
                return Calendar.SECOND;
            default:
                throw new IllegalArgumentException("unknown date part: " + part);
        }
    }
}
