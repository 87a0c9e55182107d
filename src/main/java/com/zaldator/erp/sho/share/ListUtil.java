package com.zaldator.erp.sho.share;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ListUtil {

    /** The dates among the values, in order; other values are left out. */
    public static List<Date> asListForDate(Object[] values) {
        List<Date> dates = new ArrayList<>();
        for (Object value : values) {
            if (value instanceof Date) {
                dates.add((Date) value);
            }
        }
        return dates;
    }

    /** True when both lists hold the same numbers in the same order. */
    public static boolean isEqualList(List<Integer> list1, List<Integer> list2) {
        if (list1 == null || list2 == null) {
            return list1 == list2;
        }
        return list1.equals(list2);
    }

    public static List<Long> longArraysToList(long[] values) {
        List<Long> list = new ArrayList<>(values.length);
        for (long value : values) {
            list.add(value);
        }
        return list;
    }
}
