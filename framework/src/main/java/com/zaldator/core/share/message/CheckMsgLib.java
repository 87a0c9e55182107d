package com.zaldator.core.share.message;

import com.zaldator.core.share.data.SqlTable;

import javax.ws.rs.core.Response;

public class CheckMsgLib {

    public static CheckMsg createMsg(Object arg0) {
        throw new UnsupportedOperationException();
    }

    public static Response createExcepResp(Exception arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public static Response returnObject(Object arg0) {
        throw new UnsupportedOperationException();
    }

    public static Response.ResponseBuilder createCheckResultRespBuilder(CheckResult arg0) {
        throw new UnsupportedOperationException();
    }

    public static Response.ResponseBuilder getSqlTableRespBuilder(SqlTable arg0) {
        throw new UnsupportedOperationException();
    }

    public static CheckMsg createExcepMsg(Throwable arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public static Response returnCheckMsg(CheckMsg arg0) {
        throw new UnsupportedOperationException();
    }

    public static Response createErrorResp(Object arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public static CheckMsg createMsg(Object arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public static Response.ResponseBuilder createErrorRespBuilder(Object arg0, String arg1) {
        throw new UnsupportedOperationException();
    }
}
