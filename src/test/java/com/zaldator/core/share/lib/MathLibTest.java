package com.zaldator.core.share.lib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MathLibTest {

    @Test
    public void roundGoesHalfUpOnTheWrittenDecimal() {
        // binary doubles just under the half (1.005, 2.675) still round up
        assertEquals(1.01, MathLib.round(1.005, 2), 0);
        assertEquals(2.68, MathLib.round(2.675, 2), 0);
        assertEquals(96.29, MathLib.round(12.345 * 7.8, 2), 0);
        // amount x rate a half as written: 2.9 x 6.05 is the double 17.544999999999998
        assertEquals(17.55, MathLib.round(2.9 * 6.05, 2), 0);
        assertEquals(-17.55, MathLib.round(-2.9 * 6.05, 2), 0);
        assertEquals(-3.0, MathLib.round(-2.5, 0), 0);
        assertEquals(120.0, MathLib.round(100 * (100 + 20) / 100d, 1), 0);
    }

    @Test
    public void ceilingFloorAndGivenModes() {
        assertEquals(1.24, MathLib.roundCeil(1.231, 2), 0);
        assertEquals(1.23, MathLib.roundFloor(1.239, 2), 0);
        assertEquals(-1.24, MathLib.roundFloor(-1.231, 2), 0);
        // mode 3 is floor
        assertEquals(33.3333, MathLib.round(100 / 3d, 4, 3), 0);
    }
}
