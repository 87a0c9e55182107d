package com.zaldator.core.server.longrequest;

public class LongRequestCache {

    public Object getResult() {
        throw new UnsupportedOperationException();
    }

    public void setFinished(boolean arg0) {
        throw new UnsupportedOperationException();
    }
}
