package com.zaldator.core.share.restful.base;

import java.util.LinkedHashMap;
import java.util.Map;

/** A REST call to make: the server's base URL, the path, the method, and the query and header parameters and body to send. */
public class WsParameter {

    private final String baseUrl;
    private final String path;
    private final WsType type;
    private final Map<String, String> queryParams = new LinkedHashMap<>();
    private final Map<String, Object> headerParams = new LinkedHashMap<>();
    private Object sendEntity;

    public WsParameter(String baseUrl, String path, WsType type) {
        this.baseUrl = baseUrl;
        this.path = path;
        this.type = type;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getPath() {
        return path;
    }

    public WsType getType() {
        return type;
    }

    public void addQueryParam(String name, String value) {
        queryParams.put(name, value);
    }

    public Map<String, String> getQueryParams() {
        return queryParams;
    }

    public void addHeaderParam(String name, Object value) {
        headerParams.put(name, value);
    }

    public Map<String, Object> getHeaderParams() {
        return headerParams;
    }

    public Object getSendEntity() {
        return sendEntity;
    }

    public void setSendEntity(Object sendEntity) {
        this.sendEntity = sendEntity;
    }
}
