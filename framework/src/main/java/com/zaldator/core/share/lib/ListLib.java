package com.zaldator.core.share.lib;

import java.io.Serializable;
import java.util.List;

public class ListLib {

    public static boolean isEmptyArray(String[] arg0) {
        throw new UnsupportedOperationException();
    }

    public static boolean isEmpty(List<? extends Serializable> arg0) {
        throw new UnsupportedOperationException();
    }

    public static void sortObjectList(List<? extends Object> arg0, String arg1, boolean arg2) {
        throw new UnsupportedOperationException();
    }

    public static String[] concat(String[][] arg0) {
        throw new UnsupportedOperationException();
    }

    public static String[] concat(String[] arg0, String[] arg1) {
        throw new UnsupportedOperationException();
    }

    public static boolean contains(String[] arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public static boolean isNotEmpty(List<?> arg0) {
        throw new UnsupportedOperationException();
    }

    public static <T> List<T> newList() {
        throw new UnsupportedOperationException();
    }
}
