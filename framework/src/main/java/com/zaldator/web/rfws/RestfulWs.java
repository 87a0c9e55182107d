package com.zaldator.web.rfws;

import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.logging.CawLog;
import com.zaldator.ui.util.FacesUtil;

import com.alibaba.fastjson.JSON;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * One call of the program's REST root: the path under the root, its method, and the query, path
 * and header parameters and the body it is sent with.
 */
public class RestfulWs {

    private final CloseableHttpClient client;
    private final StringBuilder path;
    private final WsType type;
    private final Map<String, String> queryParams = new LinkedHashMap<>();
    private final Map<String, String> headers = new LinkedHashMap<>();
    private StringEntity entity;

    RestfulWs(CloseableHttpClient client, String url, WsType type) {
        this.client = client;
        this.path = new StringBuilder(url);
        this.type = type;
    }

    public void addQueryParam(String name, String value) {
        queryParams.put(name, value);
    }

    /** Appends a segment to the path. */
    public void addPathParam(String segment) {
        if (path.charAt(path.length() - 1) != '/') {
            path.append('/');
        }
        path.append(URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20"));
    }

    public void addHeaderParam(String name, Object value) {
        headers.put(name, value == null ? "" : value.toString());
    }

    /** The body, sent with a post or a put. */
    public void setEntity(StringEntity entity) {
        this.entity = entity;
    }

    /** A search parameter as the JSON body. */
    public void setObject(StParameter param) {
        setEntity(new StringEntity(JSON.toJSONString(param), ContentType.APPLICATION_JSON));
    }

    /**
     * Sends the call. The answer's body is read into memory, so it can be read more than once;
     * null when the root cannot be reached.
     */
    public HttpResponse sendRequest() {
        try {
            URIBuilder uri = new URIBuilder(path.toString());
            for (Map.Entry<String, String> param : queryParams.entrySet()) {
                uri.addParameter(param.getKey(), param.getValue());
            }
            HttpRequestBase request;
            switch (type) {
                case post:
                    request = new HttpPost(uri.build());
                    break;
                case put:
                    request = new HttpPut(uri.build());
                    break;
                case delete:
                    request = new HttpDelete(uri.build());
                    break;
                default:
                    request = new HttpGet(uri.build());
                    break;
            }
            if (entity != null && request instanceof HttpEntityEnclosingRequestBase) {
                ((HttpEntityEnclosingRequestBase) request).setEntity(entity);
            }
            for (Map.Entry<String, String> header : headers.entrySet()) {
                request.addHeader(header.getKey(), header.getValue());
            }
            // The call runs in the user's session: the cookies of the request being handled go
            // with it.
            HttpServletRequest current = FacesUtil.getRequest(FacesUtil.getContext());
            if (current != null && current.getHeader("Cookie") != null) {
                request.addHeader("Cookie", current.getHeader("Cookie"));
            }
            HttpResponse response = client.execute(request);
            if (response.getEntity() != null) {
                response.setEntity(new BufferedHttpEntity(response.getEntity()));
            }
            request.releaseConnection();
            return response;
        } catch (IOException | URISyntaxException e) {
            CawLog.error("REST call " + path + " failed: " + e.getMessage());
            return null;
        }
    }
}
