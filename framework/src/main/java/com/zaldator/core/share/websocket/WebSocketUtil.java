package com.zaldator.core.share.websocket;

import java.io.IOException;
import java.util.Set;
import java.util.function.Predicate;

import javax.websocket.Session;

public class WebSocketUtil {

    /** Sends the text to the open sockets of the end point's path whose key the filter accepts. */
    public static void sendText(String path, String text, Predicate<String> keyFilter) {
        Set<CawWebSocket> sockets = CawWebSocket.OPEN.get(path);
        if (sockets == null) {
            return;
        }
        for (CawWebSocket socket : sockets) {
            Session session = socket.getSession();
            if (session != null && session.isOpen() && (keyFilter == null || keyFilter.test(socket.getSocketKey()))) {
                synchronized (session) {
                    try {
                        session.getBasicRemote().sendText(text);
                    } catch (IOException | IllegalStateException e) {
                        // this socket cannot take the text; go on with the others
                    }
                }
            }
        }
    }
}
