package com.zaldator.web.rfws;

import com.zaldator.core.share.meta.search.StParameter;

import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;

public class RestfulWs {

    public void setEntity(StringEntity arg0) {
        throw new UnsupportedOperationException();
    }

    public void addQueryParam(String arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public void setObject(StParameter arg0) {
        throw new UnsupportedOperationException();
    }

    public void addHeaderParam(String arg0, Object arg1) {
        throw new UnsupportedOperationException();
    }

    public void addPathParam(String arg0) {
        throw new UnsupportedOperationException();
    }

    public HttpResponse sendRequest() {
        throw new UnsupportedOperationException();
    }
}
