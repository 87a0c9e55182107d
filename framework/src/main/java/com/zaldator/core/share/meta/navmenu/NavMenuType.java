package com.zaldator.core.share.meta.navmenu;

import java.io.Serializable;

/** A kind of menu item (FOLDER, FM for file maintenance, TRAN for transactions, ...) and its icon. */
public class NavMenuType implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String code;
    private final MenuIcon icon;

    public NavMenuType(String code, MenuIcon icon) {
        this.code = code;
        this.icon = icon;
    }

    public String getCode() {
        return code;
    }

    public MenuIcon getIcon() {
        return icon;
    }
}
