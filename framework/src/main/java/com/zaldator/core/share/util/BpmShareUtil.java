package com.zaldator.core.share.util;

public class BpmShareUtil {

    public static String genQrCodeKey(String fullCls, long recordId, String extraKey) {
        throw new UnsupportedOperationException();
    }

    public enum CordchatRole {
        Guest, Member;

        public String getName() {
            return name();
        }
    }
}
