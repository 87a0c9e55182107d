package com.zaldator.web.config;

public interface DialogCallback {

    void processAction(CawDialog arg0);
}
