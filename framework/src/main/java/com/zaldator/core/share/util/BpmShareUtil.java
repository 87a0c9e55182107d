package com.zaldator.core.share.util;

public class BpmShareUtil {

    public static String genQrCodeKey(String arg0, long arg1, String arg2) {
        throw new UnsupportedOperationException();
    }

    public enum CordchatRole {
        Guest, Member;

        public Object getName() {
            throw new UnsupportedOperationException();
        }
    }
}
