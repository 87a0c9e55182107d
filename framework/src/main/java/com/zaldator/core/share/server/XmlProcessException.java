package com.zaldator.core.share.server;

public class XmlProcessException extends RuntimeException {

    public XmlProcessException(String arg0, String arg1) {
        throw new UnsupportedOperationException();
    }
}
