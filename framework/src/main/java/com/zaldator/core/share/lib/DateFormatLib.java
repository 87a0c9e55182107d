package com.zaldator.core.share.lib;

import java.util.Date;

public class DateFormatLib {

    public static String date2Str(Date arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public static Date str2Date(String arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public static Date createDate(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static Date createDate(String arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public static Object getOrgDateFormat(Date arg0) {
        throw new UnsupportedOperationException();
    }

    public static String getDateFormat(Date arg0) {
        throw new UnsupportedOperationException();
    }
}
