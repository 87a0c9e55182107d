package com.zaldator.rnbase.share.util;

public class RnbaseNnlKeyUtil {

    public static void updatePortalUserFlag(String arg0, int arg1) {
        throw new UnsupportedOperationException();
    }
}
