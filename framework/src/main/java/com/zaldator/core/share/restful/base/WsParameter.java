package com.zaldator.core.share.restful.base;

public class WsParameter {

    public WsParameter(String arg0, String arg1, Object arg2) {
        throw new UnsupportedOperationException();
    }

    public void setSendEntity(Object arg0) {
        throw new UnsupportedOperationException();
    }

    public void addQueryParam(String arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public void addHeaderParam(String arg0, Object arg1) {
        throw new UnsupportedOperationException();
    }
}
