package com.zaldator.erp.component.resourceCalendar.util;

import static org.junit.Assert.assertEquals;

import com.zaldator.core.share.lib.DateFormatLib;

import org.junit.Test;

/**
 * The resource calendar's request dates: a day alone reaches to the end of that day, a time of day is kept.
 */
public class CalendarUtilTest {

    @Test
    public void aRequestEndsAtTheEndOfItsDayAndKeepsAnAfternoonTime() {
        assertEquals("2024-03-05 23:59:59",
                DateFormatLib.getOrgDateFormat(CalendarUtil.parseFCRequestDate("2024-03-05", null, false)));
        assertEquals("2024-03-05 12:30:00",
                DateFormatLib.getOrgDateFormat(CalendarUtil.parseFCRequestDate("2024-03-05 12:30:00", null, true)));
    }
}
