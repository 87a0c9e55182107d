package com.zaldator.core.share.meta.navmenu;

public class NavMenuType {

    public MenuIcon getIcon() {
        throw new UnsupportedOperationException();
    }
}
