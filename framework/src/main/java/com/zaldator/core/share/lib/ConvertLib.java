package com.zaldator.core.share.lib;

public class ConvertLib {

    public static Integer toInteger(Object arg0) {
        throw new UnsupportedOperationException();
    }

    public static Boolean toBoolean(Object arg0) {
        throw new UnsupportedOperationException();
    }

    public static Long toLong(Object arg0) {
        throw new UnsupportedOperationException();
    }

    public static String toString(Object arg0) {
        throw new UnsupportedOperationException();
    }

    public static Object toDate(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static double toDouble(Object arg0) {
        throw new UnsupportedOperationException();
    }
}
