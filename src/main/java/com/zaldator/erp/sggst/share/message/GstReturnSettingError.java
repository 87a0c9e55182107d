package com.zaldator.erp.sggst.share.message;

import com.zaldator.core.share.message.ICawMsg;

import javax.ws.rs.core.Response;

/**
 * Errors of the GST return setting. Each constant pairs a numeric id with an HTTP status, an English summary
 * and a message key, as TrdgError does; getMsgKey builds "ce01_sggst_" plus the id.
 */
public enum GstReturnSettingError implements ICawMsg {

    /** A return box without a formula. */
    CHECK_EMPTY_FORMULA(190101, Response.Status.BAD_REQUEST, "GST Return Formula Empty", "ce01_sggst.gstReturnFormulaEmpty");

    private final int errorId;
    private final Response.Status status;
    private final String info;
    private final String mess;
    private static final String errorKey = "ce01_sggst_";

    GstReturnSettingError(int errorId, Response.Status status, String info, String mess) {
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
