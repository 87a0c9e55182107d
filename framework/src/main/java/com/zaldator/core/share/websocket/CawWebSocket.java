package com.zaldator.core.share.websocket;

import javax.websocket.CloseReason;
import javax.websocket.EndpointConfig;
import javax.websocket.Session;

public class CawWebSocket {

    public String getSocketKey() {
        throw new UnsupportedOperationException();
    }

    public void onOpen(Session arg0, EndpointConfig arg1) {
        throw new UnsupportedOperationException();
    }

    public void onClose(Session arg0, CloseReason arg1) {
        throw new UnsupportedOperationException();
    }

    public void onMessage(String arg0, Session arg1) {
        throw new UnsupportedOperationException();
    }

    public void onError(Session arg0, Throwable arg1) {
        throw new UnsupportedOperationException();
    }

    public String getRequestParam(Session arg0, String arg1) {
        throw new UnsupportedOperationException();
    }
}
