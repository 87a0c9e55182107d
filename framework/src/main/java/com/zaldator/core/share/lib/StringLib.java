package com.zaldator.core.share.lib;

import java.io.Serializable;
import java.util.Collection;
import java.util.Set;
import java.util.regex.Pattern;

public class StringLib {

    public static Object removeHtmlTags(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static boolean isEmpty(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static String replaceSqlStr(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static String getMessCode(String arg0, String arg1, boolean arg2) {
        throw new UnsupportedOperationException();
    }

    public static String padr(String arg0, int arg1, char arg2) {
        throw new UnsupportedOperationException();
    }

    public static String tran(int arg0, int arg1) {
        throw new UnsupportedOperationException();
    }

    public static Object concat(Set<String> arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public static boolean isContainValue(Pattern arg0, Serializable arg1) {
        throw new UnsupportedOperationException();
    }

    public static String tran(double arg0, int arg1, int arg2) {
        throw new UnsupportedOperationException();
    }

    public static Pattern getSearchPattern(String arg0, boolean arg1) {
        throw new UnsupportedOperationException();
    }

    public static boolean isValidEmailAddress(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static String applyHTML(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static boolean isEmptyStr(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static void split(Collection<String> arg0, String arg1, String arg2) {
        throw new UnsupportedOperationException();
    }

    public static String handleHtmlImage(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static boolean isEqual(String arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public static Object genUqKey() {
        throw new UnsupportedOperationException();
    }

    public static String padl(String arg0, int arg1, char arg2) {
        throw new UnsupportedOperationException();
    }

    public static String htmlToStyledText(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static boolean isNotEmpty(String arg0) {
        throw new UnsupportedOperationException();
    }
}
