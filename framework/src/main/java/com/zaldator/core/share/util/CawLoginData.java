package com.zaldator.core.share.util;

public class CawLoginData {

    public String getIp() {
        throw new UnsupportedOperationException();
    }
}
