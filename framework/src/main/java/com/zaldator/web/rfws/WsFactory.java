package com.zaldator.web.rfws;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CheckMsg;

import org.apache.http.HttpResponse;

import java.util.List;

public class WsFactory {

    public static Object getErrorId(HttpResponse arg0) {
        throw new UnsupportedOperationException();
    }

    public static List<CheckMsg> getErrorInfo(HttpResponse arg0, Object arg1) {
        throw new UnsupportedOperationException();
    }

    public static SqlEntity resolveResponseAsEntity(HttpResponse arg0) {
        throw new UnsupportedOperationException();
    }

    public static SqlTable resolveResponseAsSqlTable(HttpResponse arg0) {
        throw new UnsupportedOperationException();
    }

    public static RestfulWs createWS(String arg0, Object arg1) {
        throw new UnsupportedOperationException();
    }

    public static String resolveResponse(HttpResponse arg0) {
        throw new UnsupportedOperationException();
    }

    public static boolean isResponseOK(HttpResponse arg0) {
        throw new UnsupportedOperationException();
    }
}
