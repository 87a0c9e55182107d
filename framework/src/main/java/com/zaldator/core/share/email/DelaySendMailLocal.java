package com.zaldator.core.share.email;

public class DelaySendMailLocal {

    public void popUnsentCount(String arg0) {
        throw new UnsupportedOperationException();
    }
}
