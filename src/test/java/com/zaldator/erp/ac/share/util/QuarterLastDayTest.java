package com.zaldator.erp.ac.share.util;

import static org.junit.Assert.assertEquals;

import com.zaldator.core.share.lib.DateLib;

import org.junit.Test;

/** A quarterly statement run on the 31st of a month ends on the quarter's last day. */
public class QuarterLastDayTest {

    @Test
    public void theQuarterEndsOnItsLastDayFromThe31st() {
        assertEquals("2026-06-30", DateLib.dateToString(FinanceUtil.getCurQuarterLastDay(DateLib.parseDate("2026-05-31"))));
        assertEquals("2026-09-30", DateLib.dateToString(FinanceUtil.getCurQuarterLastDay(DateLib.parseDate("2026-08-31"))));
    }
}
