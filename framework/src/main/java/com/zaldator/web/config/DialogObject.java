package com.zaldator.web.config;

public class DialogObject {

    public Object getResult() {
        throw new UnsupportedOperationException();
    }

    public Object getStatus() {
        throw new UnsupportedOperationException();
    }

    public enum DialogStatus {
        OK, YES, CANCEL, NO;
    }
}
