package com.zaldator.logging;

import java.io.Serializable;
import java.util.logging.Level;

public class CawLog {

    public static void error(Object arg0) {
        throw new UnsupportedOperationException();
    }

    public static void log(Level arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public static void warn(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static void infoSrc(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static void info(String arg0, long arg1, long arg2) {
        throw new UnsupportedOperationException();
    }

    public static void info(Object arg0) {
        throw new UnsupportedOperationException();
    }

    public static void info(String arg0, Serializable arg1) {
        throw new UnsupportedOperationException();
    }

    public static void logException(Exception arg0) {
        throw new UnsupportedOperationException();
    }
}
