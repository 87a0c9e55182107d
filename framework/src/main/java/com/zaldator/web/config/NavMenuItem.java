package com.zaldator.web.config;

import com.zaldator.core.share.meta.navmenu.NavMenuType;

import java.util.List;

public class NavMenuItem {

    public NavMenuType getMenuType() {
        throw new UnsupportedOperationException();
    }

    public String getCode() {
        throw new UnsupportedOperationException();
    }

    public String getSrc() {
        throw new UnsupportedOperationException();
    }

    public List<NavMenuItem> getChildren() {
        throw new UnsupportedOperationException();
    }
}
