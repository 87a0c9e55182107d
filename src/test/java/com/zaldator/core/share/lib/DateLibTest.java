/*
 * Tests DateLib's calendar arithmetic and parsing. Adding months, quarters or years keeps to the
 * calendar and clamps to the month's last day, and differences count boundaries crossed from the
 * first date to the second. The empty date and null both count as empty. createDate joins a day
 * and a separate time of day. Units are given either as DatePart values or as text such as "d",
 * "m", "y" and "mm".
 */
package com.zaldator.core.share.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

public class DateLibTest {

    /**
     * createDate reads either a date or a date-time text into a Date.
     */
    private static Date d(String text) {
        return DateFormatLib.createDate(text);
    }

    @Test
    public void addKeepsToTheCalendar() {
        // January 31 plus one month clamps to February's last day, the 29th in a leap year.
        assertEquals(d("2024-02-29"), DateLib.dateAdd(d("2024-01-31"), 1, DatePart.Month));
        assertEquals(d("2023-12-31"), DateLib.dateAdd(d("2024-01-01"), -1, "d"));
        // A year on from February 29 falls back to February 28.
        assertEquals(d("2025-02-28"), DateLib.dateAdd(d("2024-02-29"), 1, "y"));
        // A quarter is three months, so January 30 becomes April 30.
        assertEquals(d("2024-04-30"), DateLib.dateAdd(d("2024-01-30"), 1, DatePart.Quarter));
        // first of the month, then a month on and a day back: the month's last day
        Date end = DateLib.dateAdd(DateLib.dateAdd(d("2024-02-01"), 1, "m"), -1, "d");
        assertEquals("2024-02-29", DateLib.dateToString(end));
    }

    @Test
    public void diffCountsFromTheFirstToTheSecond() {
        // One day from the first to the second, so swapping the dates gives a negative count, as
        // the next line shows.
        assertEquals(1, DateLib.dateDiff(d("2023-12-31"), d("2024-01-01"), "day"));
        assertEquals(-29, DateLib.dateDiff(d("2024-03-01"), d("2024-02-01"), DatePart.Day));
        // 08:00 and 23:00 on the same date count as 0 days, because days are counted by date, not
        // by 24-hour spans.
        assertEquals(0, DateLib.dateDiff(d("2024-03-01 08:00:00"), d("2024-03-01 23:00:00"), "d"));
        // January 31 to February 1 crosses one month boundary and counts as 1, though only a day
        // apart.
        assertEquals(1, DateLib.dateDiff(d("2024-01-31"), d("2024-02-01"), DatePart.Month));
        assertEquals(1, DateLib.dateDiff(d("2023-12-31"), d("2024-01-01"), DatePart.Year));
        // "mm" counts minutes (8:00 to 9:30 is 90), while "m" stands for months.
        assertEquals(90, DateLib.dateDiff(d("2024-03-01 08:00:00"), d("2024-03-01 09:30:00"), "mm"));
    }

    @Test
    public void emptyDateAndParts() {
        assertTrue(DateLib.isEmptyDate(DateLib.getEmptyTime()));
        // null is treated as the empty date, so callers need not test for null first.
        assertTrue(DateLib.isEmptyDate(null));
        assertFalse(DateLib.isEmptyDate(d("1900-01-02")));
        assertEquals("1900-01-01 00:00:00", DateLib.dateTimeToString(DateLib.getEmptyTime()));
        // dateValue returns the part as text. May is in quarter 2.
        assertEquals("2", DateLib.dateValue(d("2024-05-09"), DatePart.Quarter));
        assertEquals("5", DateLib.dateValue(d("2024-05-09"), "m"));
        assertEquals("9", DateLib.dateValue(d("2024-05-09"), DatePart.Day_Month));
        // The comparison ignores the time of day.
        assertTrue(DateLib.isEqualsDate(d("2024-05-09 10:00:00"), d("2024-05-09")));
        assertEquals(d("2024-05-09 23:59:59"), DateLib.toEndTime(d("2024-05-09 10:00:00")));
        // Text not in the given pattern gives null.
        assertNull(DateFormatLib.createDate("20240509", "yyyy-MM-dd"));
    }

    @Test
    public void createDateJoinsADayAndATimeOfDay() {
        // as OppChecker joins a progress line's date and its "H:mm" time, and the datafixes "00:00:00"
        assertEquals(d("2026-12-10 09:00:00"), DateLib.createDate("2026-12-10 00:00:00", "9:00"));
        assertEquals(d("2026-12-10 14:30:00"), DateLib.createDate("2026-12-10", "14:30"));
        assertEquals(d("1980-01-01"), DateLib.createDate("1980-01-01", "00:00:00"));
        // Unpadded month and day are read, and an empty time leaves midnight.
        assertEquals(d("2019-02-01"), DateLib.createDate("2019-2-1", ""));
        // Hour 25 is rejected and gives null.
        assertNull(DateLib.createDate("2026-12-10", "25:00"));
    }
}
