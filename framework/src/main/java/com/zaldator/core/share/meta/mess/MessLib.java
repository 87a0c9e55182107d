package com.zaldator.core.share.meta.mess;

public class MessLib {

    public static String sys_cn;

    public static String i18nField;

    public static String sys_en;

    public static String sys_tw;

    public static boolean isUseI18n(String arg0, Object arg1) {
        throw new UnsupportedOperationException();
    }

    public static MessInfo getMessInfo() {
        throw new UnsupportedOperationException();
    }

    public static Object getMess(String arg0, String arg1) {
        throw new UnsupportedOperationException();
    }
}
