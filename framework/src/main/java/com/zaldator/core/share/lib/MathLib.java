package com.zaldator.core.share.lib;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.regex.Pattern;

/**
 * Rounding and small numeric helpers. Rounding works on the decimal value as written, a double's 15 significant
 * digits, so round(1.005, 2) gives 1.01, round(2.9 * 6.05, 2) (17.544999999999998) gives 17.55, and halves go
 * away from zero.
 */
public class MathLib {

    /** A plain decimal number: optional sign, digits, optional fraction. */
    public static Pattern digitalPP = Pattern.compile("^[-+]?\\d+(\\.\\d+)?$");

    public static double abs(double value) {
        return Math.abs(value);
    }

    public static double round(double value, int decimals) {
        return scale(value, decimals, RoundingMode.HALF_UP);
    }

    /**
     * Rounds with a BigDecimal rounding mode number (0 up, 1 down, 2 ceiling, 3 floor, 4 half up,
     * 5 half down, 6 half even).
     */
    public static double round(double value, int decimals, int roundingMode) {
        return scale(value, decimals, RoundingMode.valueOf(roundingMode));
    }

    private static double scale(double value, int decimals, RoundingMode mode) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return value;
        }
        return new BigDecimal(value, new MathContext(15)).setScale(decimals, mode).doubleValue();
    }

    public static double roundCeil(double value, int decimals) {
        return scale(value, decimals, RoundingMode.CEILING);
    }

    public static double roundFloor(double value, int decimals) {
        return scale(value, decimals, RoundingMode.FLOOR);
    }

    public static double ceil(double value) {
        return Math.ceil(value);
    }

    public static double floor(double value) {
        return Math.floor(value);
    }

    public static double max(double value1, double value2) {
        return Math.max(value1, value2);
    }

    public static double min(double value1, double value2) {
        return Math.min(value1, value2);
    }

    /** The largest of the values; 0 when there are none. */
    public static double max(Number... values) {
        double result = 0;
        for (int i = 0; i < values.length; i++) {
            double d = ConvertLib.toDouble(values[i]);
            result = i == 0 ? d : Math.max(result, d);
        }
        return result;
    }

    /** The smallest of the values; 0 when there are none. */
    public static double min(Number... values) {
        double result = 0;
        for (int i = 0; i < values.length; i++) {
            double d = ConvertLib.toDouble(values[i]);
            result = i == 0 ? d : Math.min(result, d);
        }
        return result;
    }
}
