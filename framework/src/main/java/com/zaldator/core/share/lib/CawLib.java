package com.zaldator.core.share.lib;

public class CawLib {

    public static int getNnlKeyEffectiveTime() {
        throw new UnsupportedOperationException();
    }

    public static Object getAppFlagInfo(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static Object getPath_Jboss() {
        throw new UnsupportedOperationException();
    }

    public static String getUqKey() {
        throw new UnsupportedOperationException();
    }

    public static String getPath_DbShare() {
        throw new UnsupportedOperationException();
    }

    public static String getMd5Str(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static Object getWebUrl() {
        throw new UnsupportedOperationException();
    }

    public static String getWsUrl() {
        throw new UnsupportedOperationException();
    }

    public static Object getDateUqKey() {
        throw new UnsupportedOperationException();
    }

    public static Object getJrPrintPwd() {
        throw new UnsupportedOperationException();
    }

    public static boolean isApDebug() {
        throw new UnsupportedOperationException();
    }

    public static String getCawId() {
        throw new UnsupportedOperationException();
    }

    public static boolean isAwsSaas() {
        throw new UnsupportedOperationException();
    }

    public static String getConfig(String arg0) {
        throw new UnsupportedOperationException();
    }
}
