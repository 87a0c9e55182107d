package com.zaldator.core.share.meta.navmenu;

import java.io.Serializable;

/** A function a menu item can offer (save, print, void, ...) and the message code of its name. */
public class MenuFunction implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String code;
    private final String mess;

    public MenuFunction(String code, String mess) {
        this.code = code;
        this.mess = mess;
    }

    public String getCode() {
        return code;
    }

    public String getMess() {
        return mess;
    }
}
