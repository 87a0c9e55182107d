package com.zaldator.ireport.base;

public class CawJrXmlEJB {

    public long uploadByPath(String arg0) {
        throw new UnsupportedOperationException();
    }
}
