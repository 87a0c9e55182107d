package com.zaldator.erp.sggst.share.message;

import com.zaldator.core.share.message.ICawMsg;

import javax.ws.rs.core.Response;

/**
 * Errors of the IAF generation records. Each constant pairs a numeric id with an HTTP status, an English summary
 * and a message key, as TrdgError does; getMsgKey builds "ce01_sggst_" plus the id.
 */
public enum IafGenRecError implements ICawMsg {

    /** A generated IAF record changed after it was locked. */
    LOCK_REC(190201, Response.Status.BAD_REQUEST, "IAF Record Locked", "ce01_sggst.iafGenRecLocked");

    private final int errorId;
    private final Response.Status status;
    private final String info;
    private final String mess;
    private static final String errorKey = "ce01_sggst_";

    IafGenRecError(int errorId, Response.Status status, String info, String mess) {
        this.errorId = errorId;
        this.status = status;
        this.info = info;
        this.mess = mess;
    }

    public int getErrorId() {
        return errorId;
    }

    public Response.Status getStatus() {
        return status;
    }

    public String getInfo() {
        return info;
    }

    public String getMess() {
        return mess;
    }

    @Override
    public String getMsgKey() {
        return errorKey + errorId;
    }
}
