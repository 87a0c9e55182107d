package com.zaldator.core.ejb.lib;

public class TableInfoLib {

    public static String getSchema(String arg0) {
        throw new UnsupportedOperationException();
    }
}
