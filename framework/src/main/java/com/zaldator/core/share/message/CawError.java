/*
 * Lists the framework's own errors as enum constants, each holding an error id, the HTTP status to
 * answer with, a short English info text and a message code. Callers read them through the ICawMsg
 * methods, and getMsgKey derives a key from the id alone. Each constant is one shared instance, so
 * a setter call on it changes what every later reader of that constant sees.
 */
package com.zaldator.core.share.message;

import javax.ws.rs.core.Response;

/**
 * The framework's own errors. Each constant pairs an error id and HTTP status with a short info
 * text and a message code; getMsgKey builds the key from the id.
 */
public enum CawError implements ICawMsg {
    /**
     * Ids rise by one from 100000 to 100025 in declaration order. Statuses are 500 for EXCEPTION,
     * NULL_EXCEPTION and SQL_EXCEPTION, 404 for EMPTY_RESULT and FILE_NOT_EXISTS, 409 for
     * VERSION_ERROR, 403 for NOTALLOW_SAVE, and 400 for the rest, SQL_FK_EXCEPTION included.
     */
    FAILED(100000, Response.Status.BAD_REQUEST, "failed", "msg.fail"),
    EXCEPTION(100001, Response.Status.INTERNAL_SERVER_ERROR, "exception", "msg.exception"),
    NULL_EXCEPTION(100002, Response.Status.INTERNAL_SERVER_ERROR, "null exception", "msg.nullException"),
    SQL_EXCEPTION(100003, Response.Status.INTERNAL_SERVER_ERROR, "sql exception", "msg.sql_excep"),
    SQL_FK_EXCEPTION(100004, Response.Status.BAD_REQUEST, "fk exception", "msg.sql_fk"),
    INVALID_PARAM(100005, Response.Status.BAD_REQUEST, "invalid param", "msg.invalidParam"),
    NULL_PARAM(100006, Response.Status.BAD_REQUEST, "null param", "msg.nullParam"),
    REQUIRED_FIELD(100007, Response.Status.BAD_REQUEST, "required field", "msg.requiredFieldMiss"),
    EMPTY_RESULT(100008, Response.Status.NOT_FOUND, "empty result", "msg.emptyResult"),
    EMPTY_DATA(100009, Response.Status.BAD_REQUEST, "empty data", "msg.genDataNull"),
    FILE_NOT_EXISTS(100010, Response.Status.NOT_FOUND, "file not exists", "msg.fileNotExists"),
    VERSION_ERROR(100011, Response.Status.CONFLICT, "version error", "msg.versionError"),
    DUP_CODE(100012, Response.Status.BAD_REQUEST, "duplicate code", "msg.dupCode"),
    DUP_TABLE_FIELD(100013, Response.Status.BAD_REQUEST, "duplicate field", "msg.dupTableField"),
    MUTL_ERROR(100014, Response.Status.BAD_REQUEST, "multiple errors", "msg.multiError"),
    FAILED_SAVE(100015, Response.Status.BAD_REQUEST, "save failed", "msg.saveFailed"),
    FAILED_DELETE(100016, Response.Status.BAD_REQUEST, "delete failed", "msg.deleteFailed"),
    NOTALLOW_SAVE(100017, Response.Status.FORBIDDEN, "save not allowed", "msg.notAllowSave"),
    MODULE_DELETE(100018, Response.Status.BAD_REQUEST, "record is referenced", "msg.moduleDelete"),
    EMAILFORMATERROR(100019, Response.Status.BAD_REQUEST, "email format error", "msg.emailFormatError"),
    FILTERGROUP_CANNOTFINDFIELD(100020, Response.Status.BAD_REQUEST, "filter field not found", "msg.filterGroup.cannotFindField"),
    FILTERGROUP_CANNOTFINDLOOKUPCODE(100021, Response.Status.BAD_REQUEST, "filter lookup code not found", "msg.filterGroup.cannotFindLookupCode"),
    FILTERGROUP_ERRORFIELD(100022, Response.Status.BAD_REQUEST, "filter field error", "msg.filterGroup.errorField"),
    DATATRAN_IMPORTDATAEMPTY(100023, Response.Status.BAD_REQUEST, "import data empty", "msg.dataTran.importDataEmpty"),
    DATATRAN_INVALIDLOOKUPVALUE(100024, Response.Status.BAD_REQUEST, "invalid lookup value", "msg.dataTran.invaildLookup"),
    DATATRAN_EXISTALREADY(100025, Response.Status.BAD_REQUEST, "record exists already", "msg.dataTran.existAlready");

    /**
     * The prefix of every key getMsgKey returns, so FAILED gives "caw_100000".
     */
    private static final String errorKey = "caw_";

    /**
     * These fields are not final, so the ICawMsg setters below can replace them after the
     * constructor has run.
     */
    private int errorId;
    private Response.Status status;
    private String info;
    private String mess;

    CawError(int errorId, Response.Status status, String info, String mess) {
        this.errorId = errorId;
        this.status = status;
        this.info = info;
        this.mess = mess;
    }

    @Override
    public int getErrorId() {
        return errorId;
    }

    /**
     * This changes the id of this constant for every user of it, and with it the key that
     * getMsgKey builds.
     */
    @Override
    public void setErrorId(int errorId) {
        this.errorId = errorId;
    }

    @Override
    public Response.Status getStatus() {
        return status;
    }

    @Override
    public void setStatus(Response.Status status) {
        this.status = status;
    }

    @Override
    public String getInfo() {
        return info;
    }

    @Override
    public void setInfo(String info) {
        this.info = info;
    }

    @Override
    public String getMess() {
        return mess;
    }

    @Override
    public void setMess(String mess) {
        this.mess = mess;
    }

    @Override
    public String getMsgKey() {
        // The key is built on each call from the current errorId, so it follows any setErrorId:
        // after setErrorId(5) on FAILED it returns "caw_5".
        return errorKey + errorId;
    }
}
