package com.zaldator.erp.sggst.share.message;

import com.zaldator.core.share.message.ICawMsg;

import javax.ws.rs.core.Response;

/**
 * Errors of the tax report generation setting. Each constant pairs a numeric id with an HTTP status, an English summary
 * and a message key, as TrdgError does; getMsgKey builds "ce01_sggst_" plus the id.
 */
public enum TaxRepGenSettingError implements ICawMsg {

    /** Two sections with the same order. */
    DUP_SECTION_ORDER(190401, Response.Status.BAD_REQUEST, "Section Order Duplicate", "ce01_sggst.dupSectionOrder");

    private final int errorId;
    private final Response.Status status;
    private final String info;
    private final String mess;
    private static final String errorKey = "ce01_sggst_";

    TaxRepGenSettingError(int errorId, Response.Status status, String info, String mess) {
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
