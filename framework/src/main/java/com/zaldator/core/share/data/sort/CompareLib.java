package com.zaldator.core.share.data.sort;

import com.zaldator.core.share.lib.ConvertLib;

import java.util.Date;

/**
 * Compares two table values: numbers by value, dates by time, booleans false first, anything else
 * by its text; null comes first.
 */
public class CompareLib {

    /**
     * Negative, zero or positive as value1 sorts before, with or after value2; a negative
     * ascending reverses the order.
     */
    public static int compareObject(Object value1, Object value2, int ascending) {
        int result;
        if (value1 == null || value2 == null) {
            result = value1 == null ? (value2 == null ? 0 : -1) : 1;
        } else if (value1 instanceof Number && value2 instanceof Number) {
            result = Double.compare(((Number) value1).doubleValue(), ((Number) value2).doubleValue());
        } else if (value1 instanceof Date && value2 instanceof Date) {
            result = Long.compare(((Date) value1).getTime(), ((Date) value2).getTime());
        } else if (value1 instanceof Boolean && value2 instanceof Boolean) {
            result = Boolean.compare((Boolean) value1, (Boolean) value2);
        } else {
            result = ConvertLib.toString(value1).compareTo(ConvertLib.toString(value2));
        }
        return ascending < 0 ? -result : result;
    }
}
