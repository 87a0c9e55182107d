package com.zaldator.web.util;

import com.zaldator.core.share.message.CheckMsg;

public class MessageUtil {

    public static void clearMessage() {
        throw new UnsupportedOperationException();
    }

    public static void postMessage(Object arg0, Object arg1) {
        throw new UnsupportedOperationException();
    }

    public static void postMessage(Object arg0, Object arg1, Object arg2) {
        throw new UnsupportedOperationException();
    }

    public static void postHtmlMessage(String arg0, boolean arg1, boolean arg2) {
        throw new UnsupportedOperationException();
    }

    public static void postNotice(Object arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public static void postMessage(Object arg0) {
        throw new UnsupportedOperationException();
    }

    public static void postNotice(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static void postHtmlMessage(Object arg0, Object arg1, boolean arg2, boolean arg3) {
        throw new UnsupportedOperationException();
    }

    public static void postMessage(Object arg0, String arg1, boolean arg2, boolean arg3) {
        throw new UnsupportedOperationException();
    }

    public static <T> T createMessage(CheckMsg arg0) {
        throw new UnsupportedOperationException();
    }

    public static void postHtmlMessage(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static void postHtmlMessage(Object arg0, String arg1) {
        throw new UnsupportedOperationException();
    }
}
