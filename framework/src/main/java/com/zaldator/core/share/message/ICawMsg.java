package com.zaldator.core.share.message;

import javax.ws.rs.core.Response;

public interface ICawMsg {

    default int getErrorId() {
        throw new UnsupportedOperationException();
    }

    default String getMess() {
        throw new UnsupportedOperationException();
    }

    default void setMess(String arg0) {
        throw new UnsupportedOperationException();
    }

    default String getInfo() {
        throw new UnsupportedOperationException();
    }

    default Response.Status getStatus() {
        throw new UnsupportedOperationException();
    }

    default void setErrorId(int arg0) {
        throw new UnsupportedOperationException();
    }

    default void setStatus(Response.Status arg0) {
        throw new UnsupportedOperationException();
    }

    default String getMsgKey() {
        throw new UnsupportedOperationException();
    }

    default void setInfo(String arg0) {
        throw new UnsupportedOperationException();
    }
}
