package com.zaldator.core.share.server;

/** A definition file that can't be read: the file (or element) and what is wrong with it. */
public class XmlProcessException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public XmlProcessException(String source, String message) {
        super(source + ": " + message);
    }
}
