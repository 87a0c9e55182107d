package com.zaldator.erp.sho.share;

import java.util.Date;
import java.util.List;

public class ListUtil {

    public static List<Date> asListForDate(Object[] arg0) {
        throw new UnsupportedOperationException();
    }

    public static boolean isEqualList(List<Integer> arg0, List<Integer> arg1) {
        throw new UnsupportedOperationException();
    }

    public static List<Long> longArraysToList(long[] arg0) {
        throw new UnsupportedOperationException();
    }
}
