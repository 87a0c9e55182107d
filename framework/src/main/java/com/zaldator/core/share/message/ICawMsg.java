package com.zaldator.core.share.message;

import javax.ws.rs.core.Response;

/**
 * An error that a check or a REST call can report: its id, HTTP status, debug info and message
 * code. The enums of the applications (CoreError, TrdgError, ...) carry these as fields; a
 * constant without fields falls back to its own name as info and message code.
 */
public interface ICawMsg {

    default int getErrorId() {
        return 0;
    }

    default Response.Status getStatus() {
        return Response.Status.BAD_REQUEST;
    }

    default String getInfo() {
        return toString();
    }

    default String getMess() {
        return toString();
    }

    default String getMsgKey() {
        return getClass().getSimpleName() + "_" + this;
    }

    default void setErrorId(int errorId) {
        throw new IllegalStateException(this + " keeps no error id");
    }

    default void setStatus(Response.Status status) {
        throw new IllegalStateException(this + " keeps no status");
    }

    default void setInfo(String info) {
        throw new IllegalStateException(this + " keeps no info");
    }

    default void setMess(String mess) {
        throw new IllegalStateException(this + " keeps no message code");
    }
}
