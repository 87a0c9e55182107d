package com.zaldator.core.share.lib;

import com.zaldator.core.share.message.CheckMsg;

import java.util.List;

import javax.ws.rs.core.Response;

public class RestFulLib {

    public static List<CheckMsg> getMsgs(Response arg0) {
        throw new UnsupportedOperationException();
    }

    public static Object getFirstMsgStr(Response arg0) {
        throw new UnsupportedOperationException();
    }

    public static String resolveResponse(Response arg0) {
        throw new UnsupportedOperationException();
    }

    public static boolean isResponseOK(Response arg0) {
        throw new UnsupportedOperationException();
    }
}
