/*
 * Tests ConvertLib's lenient conversions. The tests expect text to be trimmed and stripped of
 * grouping commas, and anything unreadable or null to become the type's empty value. Numbers print
 * without a trailing ".0" or an exponent, a date prints with its time only when the time is not
 * midnight, and an impossible date parses to null.
 */
package com.zaldator.core.share.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class ConvertLibTest {

    @Test
    public void numbersReadLeniently() {
        assertEquals(12L, (long) ConvertLib.toLong(" 12 "));
        // Text that is not a number gives 0, not an exception.
        assertEquals(0L, (long) ConvertLib.toLong("Bob"));
        assertEquals(0L, (long) ConvertLib.toLong(null));
        // 9.7 becomes 9, so the fraction is cut, not rounded.
        assertEquals(9, (int) ConvertLib.toInteger(9.7));
        // The grouping comma is removed before parsing.
        assertEquals(1234.5, ConvertLib.toDouble("1,234.5"), 0);
        // true converts to 1.0, matching the numeric reading of booleans below.
        assertEquals(1.0, ConvertLib.toDouble(true), 0);
    }

    @Test
    public void booleansFromFlagsAndNumbers() {
        assertTrue(ConvertLib.toBoolean("Y"));
        assertTrue(ConvertLib.toBoolean("true"));
        // A non-zero number counts as true.
        assertTrue(ConvertLib.toBoolean(1));
        assertFalse(ConvertLib.toBoolean("no"));
        assertFalse(ConvertLib.toBoolean(null));
    }

    @Test
    public void textOfNumbersAndDates() {
        assertEquals("", ConvertLib.toString(null));
        assertEquals("100", ConvertLib.toString(100.0));
        assertEquals("0.1", ConvertLib.toString(0.1));
        // A large whole double prints in plain digits, with no exponent.
        assertEquals("12345678", ConvertLib.toString(12345678d));
        Date day = new Calendar.Builder().setDate(2024, Calendar.FEBRUARY, 29).build().getTime();
        // At midnight only the date part is written, while the next case with a time writes both.
        assertEquals("2024-02-29", ConvertLib.toString(day));
        Date time = new Calendar.Builder().setDate(2024, Calendar.FEBRUARY, 29).setTimeOfDay(13, 5, 0).build().getTime();
        assertEquals("2024-02-29 13:05:00", ConvertLib.toString(time));
        assertEquals(time, ConvertLib.toDate("2024-02-29 13:05:00"));
        // February 30 does not exist, and the parse gives null rather than rolling over into
        // March.
        assertNull(ConvertLib.toDate("2024-02-30"));
    }
}
