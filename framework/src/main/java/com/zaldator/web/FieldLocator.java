package com.zaldator.web;

public class FieldLocator {

    public FieldLocator(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setData(String arg0, Object arg1) {
        throw new UnsupportedOperationException();
    }
}
