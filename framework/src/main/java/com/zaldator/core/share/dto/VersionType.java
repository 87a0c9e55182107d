package com.zaldator.core.share.dto;

public class VersionType {

    public static String getNextSequence(String arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public Object getType() {
        throw new UnsupportedOperationException();
    }
}
