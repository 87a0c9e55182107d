package com.zaldator.core.server.util;

public class ServerUtil {

    public static Object getCurrentLoader(Object arg0) {
        throw new UnsupportedOperationException();
    }

    public static Class loadClass(String arg0, Object arg1) throws ClassNotFoundException {
        throw new UnsupportedOperationException();
    }
}
