package com.zaldator.web.rfws;

import com.zaldator.CawConfig;
import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CheckMsg;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/**
 * Calls of the program's own REST root over HTTP. The root is the setting "caw.ws.root"
 * (CawConfig), by default the program on this machine. A call runs as the current thread's user
 * (CawContext): it names the user in the header USER_HEADER, with the key that this server makes
 * at its start in KEY_HEADER, so that LoginFilter trusts it from this server alone.
 */
public class WsFactory {

    /** The setting that holds the REST root. */
    public static final String ROOT_SETTING = "caw.ws.root";
    public static final String DEFAULT_ROOT = "http://127.0.0.1:8080/erp/rfws";
    public static final String USER_HEADER = "caw_ws_user";
    public static final String KEY_HEADER = "caw_ws_key";

    private static final String KEY = new BigInteger(160, new SecureRandom()).toString(36);

    private static final CloseableHttpClient CLIENT = HttpClients.custom().setMaxConnPerRoute(20)
            .setMaxConnTotal(50).build();

    public static String getRoot() {
        String root = CawConfig.getConfig(ROOT_SETTING);
        root = root == null || root.isEmpty() ? DEFAULT_ROOT : root;
        return root.endsWith("/") ? root.substring(0, root.length() - 1) : root;
    }

    /**
     * A call of the path under the root ("entity/read/account"), with the method WsType (or its
     * name).
     */
    public static RestfulWs createWS(String path, Object type) {
        WsType wsType = type instanceof WsType ? (WsType) type : WsType.valueOf(type.toString().toLowerCase());
        return withUser(new RestfulWs(CLIENT, getRoot() + "/" + (path.startsWith("/") ? path.substring(1) : path), wsType));
    }

    /**
     * A call of a service under a base address (the REST root, or another server's), with its
     * query and header parameters and a body: text as it is, another object as JSON.
     */
    public static HttpResponse callWs(String baseUrl, String path, Object type, Map<String, String> queryParams,
            Map<String, Object> headers, Object body) {
        String base = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        WsType wsType = type instanceof WsType ? (WsType) type : WsType.valueOf(type.toString().toLowerCase());
        RestfulWs ws = new RestfulWs(CLIENT, base + "/" + (path.startsWith("/") ? path.substring(1) : path), wsType);
        if (base.equals(getRoot())) {
            withUser(ws);
        }
        queryParams.forEach(ws::addQueryParam);
        headers.forEach(ws::addHeaderParam);
        if (body != null) {
            ws.setEntity(new StringEntity(body instanceof String ? (String) body : JSON.toJSONString(body),
                    ContentType.APPLICATION_JSON));
        }
        return ws.sendRequest();
    }

    private static RestfulWs withUser(RestfulWs ws) {
        UserDto user = CawContext.getUser();
        if (user != null) {
            ws.addHeaderParam(USER_HEADER, Base64.getEncoder().encodeToString(JSON.toJSONString(user).getBytes(StandardCharsets.UTF_8)));
            ws.addHeaderParam(KEY_HEADER, KEY);
        }
        return ws;
    }

    /** The user that a call of this server names in its headers; null for any other call. */
    public static UserDto getCaller(String userHeader, String keyHeader) {
        if (userHeader == null || !KEY.equals(keyHeader)) {
            return null;
        }
        return JSON.parseObject(new String(Base64.getDecoder().decode(userHeader), StandardCharsets.UTF_8), UserDto.class);
    }

    public static boolean isResponseOK(HttpResponse response) {
        return response != null && response.getStatusLine().getStatusCode() >= 200
                && response.getStatusLine().getStatusCode() < 300;
    }

    /** The body of the answer as text; empty for none. */
    public static String resolveResponse(HttpResponse response) {
        if (response == null || response.getEntity() == null) {
            return "";
        }
        try {
            return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static SqlTable resolveResponseAsSqlTable(HttpResponse response) {
        String body = resolveResponse(response);
        return body.isEmpty() ? null : JSON.parseObject(body, SqlTable.class);
    }

    public static SqlEntity resolveResponseAsEntity(HttpResponse response) {
        String body = resolveResponse(response);
        return body.isEmpty() ? null : JSON.parseObject(body, SqlEntity.class);
    }

    /** The error id of a refused call (header "error_id"), or null. */
    public static Object getErrorId(HttpResponse response) {
        Header header = response == null ? null : response.getFirstHeader("error_id");
        return header == null ? null : header.getValue();
    }

    /**
     * The messages of a refused call: the check messages of its body (a list, or an object with
     * "msgs"), else one message of its "error_info" header.
     */
    public static List<CheckMsg> getErrorInfo(HttpResponse response, Object errorId) {
        List<CheckMsg> msgs = new ArrayList<>();
        if (response == null) {
            return msgs;
        }
        String body = resolveResponse(response).trim();
        try {
            if (body.startsWith("[")) {
                msgs.addAll(JSON.parseArray(body, CheckMsg.class));
            } else if (body.startsWith("{")) {
                JSONArray list = JSONObject.parseObject(body).getJSONArray("msgs");
                if (list != null) {
                    msgs.addAll(list.toJavaList(CheckMsg.class));
                }
            }
        } catch (RuntimeException e) {
            msgs.clear();
        }
        if (msgs.isEmpty()) {
            Header info = response.getFirstHeader("error_info");
            CheckMsg msg = new CheckMsg();
            msg.setPass(false);
            msg.setInfo(info == null ? response.getStatusLine().toString() : info.getValue());
            if (errorId != null && errorId.toString().matches("-?\\d+")) {
                msg.setId(Integer.parseInt(errorId.toString()));
            }
            msgs.add(msg);
        }
        return msgs;
    }
}
