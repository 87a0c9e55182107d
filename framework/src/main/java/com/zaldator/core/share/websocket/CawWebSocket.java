package com.zaldator.core.share.websocket;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.websocket.CloseReason;
import javax.websocket.EndpointConfig;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

/**
 * A web socket end point of the program (a subclass carries @ServerEndpoint). Each open socket is
 * kept under its end point's path with its session, so that WebSocketUtil can send to the sockets
 * whose key (getSocketKey) it picks.
 */
public class CawWebSocket implements Serializable {

    private static final long serialVersionUID = 1L;

    static final Map<String, Set<CawWebSocket>> OPEN = new ConcurrentHashMap<>();

    private transient Session session;

    /** What identifies this socket among those of its path; "" when nothing does. */
    public String getSocketKey() {
        return "";
    }

    Session getSession() {
        return session;
    }

    private String path() {
        ServerEndpoint endpoint = getClass().getAnnotation(ServerEndpoint.class);
        return endpoint == null ? getClass().getName() : endpoint.value();
    }

    @OnOpen
    public void open(Session session, EndpointConfig config) {
        this.session = session;
        OPEN.computeIfAbsent(path(), k -> new CopyOnWriteArraySet<>()).add(this);
        onOpen(session, config);
    }

    @OnClose
    public void close(Session session, CloseReason reason) {
        Set<CawWebSocket> sockets = OPEN.get(path());
        if (sockets != null) {
            sockets.remove(this);
        }
        onClose(session, reason);
    }

    @OnMessage
    public void message(String message, Session session) {
        onMessage(message, session);
    }

    @OnError
    public void error(Session session, Throwable error) {
        onError(session, error);
    }

    public void onOpen(Session session, EndpointConfig config) {
    }

    public void onClose(Session session, CloseReason reason) {
    }

    public void onMessage(String message, Session session) {
    }

    public void onError(Session session, Throwable error) {
    }

    /** The first value of the parameter in the socket's request, or "". */
    public String getRequestParam(Session session, String name) {
        List<String> values = session.getRequestParameterMap().get(name);
        return values == null || values.isEmpty() ? "" : values.get(0);
    }
}
