package com.zaldator.core.share.websocket;

import java.util.function.Predicate;

public class WebSocketUtil {

    public static void sendText(String arg0, String arg1, Predicate<String> arg2) {
        throw new UnsupportedOperationException();
    }
}
