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

    private int errorId;
    private Response.Status status;
    private String info = "";
    private String mess = "";
    private static String errorKey = "ce01_sggst_";

    IafGenRecError(int errorId, Response.Status status, String info, String mess) {
        this.errorId = errorId;
        this.status = status;
        this.info = info;
        this.mess = mess;
    }

    public int getErrorId() {
        return errorId;
    }

    public void setErrorId(int errorId) {
        this.errorId = errorId;
    }

    public Response.Status getStatus() {
        return status;
    }

    public void setStatus(Response.Status status) {
        this.status = status;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getMess() {
        return mess;
    }

    public void setMess(String mess) {
        this.mess = mess;
    }

    @Override
    public String getMsgKey() {
        return errorKey + errorId;
    }
}
