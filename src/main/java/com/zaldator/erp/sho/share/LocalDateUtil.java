/*
 * Small helpers over LocalDate and java.util.Date: a same-day comparison, 1-based month and year
 * through Calendar, and the latest and earliest of several dates. main only prints sample
 * formatting of a fixed date and a Period's month total.
 */
package com.zaldator.erp.sho.share;

import com.zaldator.core.share.lib.DateLib;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;

public class LocalDateUtil {
    public static void main(String[] args) {

        LocalDate ldate = LocalDate.of(2019,12,30);

        System.out.println(DateTimeFormatter.BASIC_ISO_DATE.format(ldate));
        System.out.println(DateTimeFormatter.ISO_DATE.format(ldate));

        LocalDateTime ldatetime = LocalDateTime.of(2019,12,30,23,1);
        System.out.println(DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(ldatetime));


        Period period = Period.of(3,2, 13);
        System.out.println(period.toTotalMonths());  // 38
        ldate.getMonth(); // Month.DECEMBER

    }

    /**
     * Compares only the calendar day; a null sDate throws before any comparison.
     */
    public static boolean isTheSameDate(final LocalDate sDate, final LocalDate eDate) {
        return sDate.isEqual(eDate);
    }

    /**
     * Calendar.MONTH is zero-based, so January comes back as 1.
     */
    public static int getMonth(final Date date) {
        return getCalendar(date).get(Calendar.MONTH)+1;
    }

    public static int getYear(final Date date) {
        return getCalendar(date).get(Calendar.YEAR);
    }

    public static Calendar getCalendar(final Date date) {
        final Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }

    /**
     * Returns {max, min}, seeded with DateLib.getEmptyTime() and DateLib.getMaxDate(). Each date
     * that beats them is cloned in, so an empty argument list returns those two values unchanged.
     */
    public static Date[] getMaxAndMinDate(final Date... dates) {
        Date maxDate = DateLib.getEmptyTime(), minDate = DateLib.getMaxDate();
        for (final Date date : dates) {
            if (date.before(minDate)) {
                minDate = (Date)date.clone();
            }
            if (date.after(maxDate)) {
                maxDate = (Date)date.clone();
            }
        }
        return new Date[]{maxDate, minDate};
    }

    public static Date getMaxDate(final Date... dates) {
        return getMaxAndMinDate(dates)[0];
    }

    public static Date getMinDate(final Date... dates) {
        return getMaxAndMinDate(dates)[1];
    }
}
