/*
 * Formats month labels and two-digit years for display, either as English month abbreviations or
 * as numbers with Chinese suffixes. The Date overloads first move to the first day of the date's
 * month, then step back deMonths months before formatting.
 */
package com.zaldator.erp.core.share.util;

import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.DatePart;

import java.util.Calendar;
import java.util.Date;

public class EbiHandlerUtil {

    /**
     * The Chinese form appends 月 to the number with no range check, e.g. 3 gives "3月". The English
     * form maps 1 to 12 onto "Jan" to "Dec", and any other value yields "".
     */
    public static String jmisSimpleMonth(int myMonth, boolean isChinese) {
        if (isChinese) {
            return myMonth + "月";
        }

        String returnValue = new String();
        // Pre-decrement turns the 1-based month into the 0-based case labels.
        switch (--myMonth) {
            case 0:
                returnValue = "Jan";
                break;
            case 1:
                returnValue = "Feb";
                break;
            case 2:
                returnValue = "Mar";
                break;
            case 3:
                returnValue = "Apr";
                break;
            case 4:
                returnValue = "May";
                break;
            case 5:
                returnValue = "Jun";
                break;
            case 6:
                returnValue = "Jul";
                break;
            case 7:
                returnValue = "Aug";
                break;
            case 8:
                returnValue = "Sep";
                break;
            case 9:
                returnValue = "Oct";
                break;
            case 10:
                returnValue = "Nov";
                break;
            case 11:
                returnValue = "Dec";
                break;
        }
        return returnValue;
    }

    public static String jmisSimpleMonth(final Date date, final int deMonths) {
        return jmisSimpleMonth(date, deMonths, false);
    }

    public static String jmisSimpleMonth(final Date date, final int deMonths, boolean isChinese) {
        Calendar cal = Calendar.getInstance();
        // first day of the date's month, then deMonths months back
        cal.setTime(DateLib.dateAdd(DateLib.dateAdd(date, -Integer.parseInt(DateLib.dateValue(date, DatePart.Day_Month)) + 1, DatePart.Day), -deMonths, DatePart.Month));
        // Calendar.MONTH is 0-based, hence +1. Example: 15 March with deMonths 2 goes to 1 March,
        // then 1 January, giving "Jan". Starting from day 1, which every month has, keeps the
        // result dependent only on the month.
        return jmisSimpleMonth(cal.get(Calendar.MONTH) + 1, isChinese);
    }

    public static String getYear(final Date date, final int deMonths) {
        return getYear(date, deMonths, false);
    }

    public static String getYear(final Date date, final int deMonths, boolean isChinese) {
        // first day of the date's month, then deMonths months back
        Date newDate = DateLib.dateAdd(DateLib.dateAdd(date, -Integer.parseInt(DateLib.dateValue(date, DatePart.Day_Month)) + 1, DatePart.Day), -deMonths, DatePart.Month);
        // Drops the first two characters of the year text, so year 2024 gives "24", or "24年" when
        // isChinese.
        return DateLib.dateValue(newDate, DatePart.Year).substring(2) + (isChinese ? "年" : "");
    }
}
