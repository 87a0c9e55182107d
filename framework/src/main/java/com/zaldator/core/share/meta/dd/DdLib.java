/*
 * Decides whether a value is empty for the class of its column.
 */
package com.zaldator.core.share.meta.dd;

import java.util.Date;

public class DdLib {

    /** Whether the value counts as empty for the column: null, blank, zero for numbers and ids, false for flags. */
    public static boolean isNullValue(Object value, DdColumn col) {
        if (value == null) {
            return true;
        }
        // Without a column, the value is judged as text.
        Class<?> type = col == null ? String.class : col.getValueClass();
        if (Number.class.isAssignableFrom(type)) {
            if (value instanceof Number) {
                // Any zero, such as 0, 0L or 0.0, counts as empty.
                return ((Number) value).doubleValue() == 0;
            }
            String str = value.toString().trim();
            try {
                return str.isEmpty() || Double.parseDouble(str) == 0;
            } catch (NumberFormatException e) {
                // Text that is not a number, such as "abc", counts as filled.
                return false;
            }
        }
        if (type == Boolean.class) {
            return value instanceof Boolean ? !((Boolean) value) : value.toString().trim().isEmpty();
        }
        if (type == Date.class) {
            // Any Date counts as filled; other values count as empty only when their text is
            // blank.
            return !(value instanceof Date) && value.toString().trim().isEmpty();
        }
        return value.toString().trim().isEmpty();
    }
}
