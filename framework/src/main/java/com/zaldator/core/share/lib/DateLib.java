package com.zaldator.core.share.lib;

import java.util.Date;

public class DateLib {

    public static String dateToString(Date arg0) {
        throw new UnsupportedOperationException();
    }

    public static Date toEndTime(Date arg0) {
        throw new UnsupportedOperationException();
    }

    public static String timeToString(Date arg0) {
        throw new UnsupportedOperationException();
    }

    public static Date createDateWithFormat(String arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public static boolean isEmptyDate(Date arg0) {
        throw new UnsupportedOperationException();
    }

    public static String dateTimeToString(Date arg0) {
        throw new UnsupportedOperationException();
    }

    public static int dateDiff(Date arg0, Date arg1, Object arg2) {
        throw new UnsupportedOperationException();
    }

    public static Date createDate(String arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public static Date dateAdd(Date arg0, int arg1, Object arg2) {
        throw new UnsupportedOperationException();
    }

    public static String formatDate(Date arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public static Date parseDate(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static String dateValue(Date arg0, Object arg1) {
        throw new UnsupportedOperationException();
    }

    public static Date getCurDate() {
        throw new UnsupportedOperationException();
    }

    public static boolean isEqualsDate(Date arg0, Date arg1) {
        throw new UnsupportedOperationException();
    }

    public static Date getEmptyTime() {
        throw new UnsupportedOperationException();
    }

    public static Date getMaxDate() {
        throw new UnsupportedOperationException();
    }

    public static Date parseDateTime(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static Date toStartTime(Date arg0) {
        throw new UnsupportedOperationException();
    }

    public static Date getCurTime() {
        throw new UnsupportedOperationException();
    }
}
