package com.zaldator.core.server.longrequest;

public class LongRequestLib {

    public static LongRequestCache get(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static void markFinished(Object arg0) {
        throw new UnsupportedOperationException();
    }

    public static String addLrCache() {
        throw new UnsupportedOperationException();
    }

    public static void putResult(String arg0, Object arg1) {
        throw new UnsupportedOperationException();
    }

    public static LongRequestCache getCache(String arg0) {
        throw new UnsupportedOperationException();
    }
}
