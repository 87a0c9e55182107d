package com.zaldator.core.share.lib;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.restful.base.WsParameter;
import com.zaldator.core.share.restful.base.WsType;
import com.zaldator.web.rfws.WsFactory;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Calls of the program's REST services over HTTP, and reading their answers.
 */
public class WsLib {

    /** A call of the service at path under the program's REST root, with the method (WsType or its name). */
    public static WsParameter createWsParam(String path, Object type) {
        WsType wsType = type instanceof WsType ? (WsType) type : WsType.valueOf(type.toString().toLowerCase());
        return new WsParameter(WsFactory.getRoot(), path, wsType);
    }

    /** Sends the call through the web tier's WsFactory. */
    public static HttpResponse callWs(WsParameter param) {
        return WsFactory.callWs(param.getBaseUrl(), param.getPath(), param.getType().name(), param.getQueryParams(),
                param.getHeaderParams(), param.getSendEntity());
    }

    public static boolean isResponseOK(HttpResponse response) {
        if (response == null) {
            return false;
        }
        int status = response.getStatusLine().getStatusCode();
        return status >= 200 && status < 300;
    }

    /** The body as UTF-8 text; "" when there is none. */
    public static String resolveResponse(HttpResponse response) {
        try {
            return response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The body, a JSON object, as a map of texts. */
    public static Map<String, String> resolveResponseAsMap(HttpResponse response) {
        return JSON.parseObject(resolveResponse(response), new TypeReference<Map<String, String>>() {
        });
    }

    /** The body, a table in the JSON of SqlTableLib.sqlTable2jsonStr. */
    public static SqlTable resolveResponseAsSqlTable(HttpResponse response) {
        return SqlTableLib.jsonStr2sqlTable(resolveResponse(response));
    }

    /** The messages of a failed call: a JSON list of them, or one. */
    public static List<CheckMsg> getError(HttpResponse response) {
        String text = resolveResponse(response).trim();
        List<CheckMsg> msgs = new ArrayList<>();
        if (text.startsWith("[")) {
            msgs.addAll(JSON.parseArray(text, CheckMsg.class));
        } else if (text.startsWith("{")) {
            msgs.add(JSON.parseObject(text, CheckMsg.class));
        }
        return msgs;
    }
}
