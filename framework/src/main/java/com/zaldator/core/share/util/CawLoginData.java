package com.zaldator.core.share.util;

import java.io.Serializable;

/**
 * What the server knows of a sign-in besides the user: the address it comes from.
 */
public class CawLoginData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String ip;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }
}
