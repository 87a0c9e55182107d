package com.zaldator.core.share.meta.navmenu;

import java.io.Serializable;

/** The icon shown for a kind of menu item. */
public class MenuIcon implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    public MenuIcon(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
