/*
 * WebSocket endpoint at /websocket/dualMonView that keys each connection by the ip request
 * parameter read on open, ignores incoming messages, and logs close and error events with that ip.
 */
package com.zaldator.erp.web.websocket;

import com.zaldator.core.share.websocket.CawWebSocket;
import com.zaldator.logging.CawLog;
import com.zaldator.web.webstocket.JSONEncoder;

import javax.websocket.CloseReason;
import javax.websocket.EndpointConfig;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

@ServerEndpoint(value = "/websocket/dualMonView",
        encoders = JSONEncoder.class)
public class DualMonViewSocket extends CawWebSocket {

    private static final long serialVersionUID = 9025925586287403472L;

    /**
     * Set in onOpen and read by getSocketKey and both log calls, so all of them reflect this
     * instance's ip parameter.
     */
    private String curIp = "";

    @Override
    public String getSocketKey() {
        return curIp;
    }

    @Override
    public void onMessage(String message, Session session) {}

    @Override
    public void onOpen(Session session, EndpointConfig ec) {
        this.curIp = getRequestParam(session, "ip");
    }

    @Override
    public void onClose(Session session, CloseReason r) {
        CawLog.info(curIp + "/dualMonView  Closed");
    }

    @Override
    public void onError(Session session, Throwable error) {
        CawLog.info(curIp + "/dualMonView  Error:" + error);
    }
}
