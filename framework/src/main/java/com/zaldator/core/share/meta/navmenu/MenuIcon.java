package com.zaldator.core.share.meta.navmenu;

public class MenuIcon {

    public String getName() {
        throw new UnsupportedOperationException();
    }
}
