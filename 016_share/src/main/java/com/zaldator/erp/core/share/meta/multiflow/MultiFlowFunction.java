package com.zaldator.erp.core.share.meta.multiflow;

public class MultiFlowFunction {

    public void setHandlerClass(String arg0) {
        throw new UnsupportedOperationException();
    }

    public String getHandlerClass() {
        throw new UnsupportedOperationException();
    }

    public String getHandlerMethod() {
        throw new UnsupportedOperationException();
    }

    public String getKey() {
        throw new UnsupportedOperationException();
    }

    public void setHandlerMethod(String arg0) {
        throw new UnsupportedOperationException();
    }
}
