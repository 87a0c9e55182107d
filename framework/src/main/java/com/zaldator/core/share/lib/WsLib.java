package com.zaldator.core.share.lib;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.restful.base.WsParameter;

import org.apache.http.HttpResponse;

import java.util.List;
import java.util.Map;

public class WsLib {

    public static List<CheckMsg> getError(HttpResponse arg0) {
        throw new UnsupportedOperationException();
    }

    public static SqlTable resolveResponseAsSqlTable(HttpResponse arg0) {
        throw new UnsupportedOperationException();
    }

    public static WsParameter createWsParam(String arg0, Object arg1) {
        throw new UnsupportedOperationException();
    }

    public static HttpResponse callWs(WsParameter arg0) {
        throw new UnsupportedOperationException();
    }

    public static String resolveResponse(HttpResponse arg0) {
        throw new UnsupportedOperationException();
    }

    public static Map<String,String> resolveResponseAsMap(HttpResponse arg0) {
        throw new UnsupportedOperationException();
    }

    public static boolean isResponseOK(HttpResponse arg0) {
        throw new UnsupportedOperationException();
    }
}
