package com.zaldator.core.share.message;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.ui.util.CawRenderBuilder;

import javax.ws.rs.core.Response;

public class CheckMsgLib {

    public static CheckMsg createMsg(Object arg0) {
        return createMsg(arg0, null);
    }

    public static Response createExcepResp(Exception arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public static Response returnObject(Object arg0) {
        throw new UnsupportedOperationException();
    }

    public static CawRenderBuilder createCheckResultRespBuilder(CheckResult arg0) {
        throw new UnsupportedOperationException();
    }

    public static Response.ResponseBuilder getSqlTableRespBuilder(SqlTable arg0) {
        throw new UnsupportedOperationException();
    }

    public static CheckMsg createExcepMsg(Throwable arg0, String arg1) {
        CheckMsg msg = createMsg(CawError.EXCEPTION, arg1);
        msg.setException(String.valueOf(arg0));
        return msg;
    }

    public static Response returnCheckMsg(CheckMsg arg0) {
        throw new UnsupportedOperationException();
    }

    public static Response createErrorResp(Object arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public static CheckMsg createMsg(Object arg0, String arg1) {
        CheckMsg msg = new CheckMsg();
        msg.setPass(false);
        msg.setType(MsgType.Error);
        msg.setKey(String.valueOf(arg0));
        msg.setInfo(arg1);
        return msg;
    }

    public static CawRenderBuilder createErrorRespBuilder(Object arg0, String arg1) {
        throw new UnsupportedOperationException();
    }
}
