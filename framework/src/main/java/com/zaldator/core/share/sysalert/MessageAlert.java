package com.zaldator.core.share.sysalert;

public class MessageAlert {

    public void setDetail(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setRenderType(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setMessage(String arg0) {
        throw new UnsupportedOperationException();
    }
}
