package com.zaldator.erp.sho.share;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public class StrUtil {

    public static Pattern extract_bracket_content;

    public static Object captureName(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static String captilizeFrist(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static String center(String arg0, int arg1) {
        throw new UnsupportedOperationException();
    }

    public static String genSqlStr(String arg0, String[] arg1) {
        throw new UnsupportedOperationException();
    }

    public static Object genSqlStrObjects(String arg0, long arg1, long arg2, Date arg3, long arg4) {
        throw new UnsupportedOperationException();
    }

    public static String replaceStrWith$(String arg0, Object arg1, String arg2) {
        throw new UnsupportedOperationException();
    }

    public static String genSqlStrObjects(String arg0, Object arg1, Object arg2, Object arg3) {
        throw new UnsupportedOperationException();
    }

    public static String replaceStrWith$(String arg0, Object... arg1) {
        throw new UnsupportedOperationException();
    }

    public static String genSqlStrObjects(String arg0, Object arg1, Object arg2) {
        throw new UnsupportedOperationException();
    }

    public static String genSqlStrObjects(String arg0, Serializable arg1) {
        throw new UnsupportedOperationException();
    }

    public static boolean isIn(String arg0, String arg1, String arg2, String arg3, String arg4) {
        throw new UnsupportedOperationException();
    }

    public static String lowerizeFrist(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static String rightPad(String arg0, int arg1) {
        throw new UnsupportedOperationException();
    }

    public static Object contactWitchComma(List<String> arg0) {
        throw new UnsupportedOperationException();
    }

    public static Object forInWithParenthses(long[] arg0) {
        throw new UnsupportedOperationException();
    }

    public static boolean isIn(String arg0, Serializable arg1) {
        throw new UnsupportedOperationException();
    }

    public static boolean isIn(String arg0, String arg1, String arg2) {
        throw new UnsupportedOperationException();
    }

    public static String leftPad(String arg0, int arg1) {
        throw new UnsupportedOperationException();
    }

    public static boolean ifAnyEmptyStrings(String arg0, String arg1, String arg2, String arg3, String arg4, String arg5, String arg6, String arg7) {
        throw new UnsupportedOperationException();
    }

    public static Object contact(Serializable arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public static <T> T forIn(Object arg0) {
        throw new UnsupportedOperationException();
    }
}
