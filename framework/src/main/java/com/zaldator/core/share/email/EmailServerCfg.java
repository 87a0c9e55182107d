package com.zaldator.core.share.email;

public class EmailServerCfg {

    public String getEmailAddr() {
        throw new UnsupportedOperationException();
    }

    public Object getUserName() {
        throw new UnsupportedOperationException();
    }
}
