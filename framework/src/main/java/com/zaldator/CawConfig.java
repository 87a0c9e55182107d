package com.zaldator;

public class CawConfig {

    public static String getConfig(String arg0) {
        throw new UnsupportedOperationException();
    }
}
