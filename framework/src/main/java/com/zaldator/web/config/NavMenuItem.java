package com.zaldator.web.config;

import com.zaldator.core.share.meta.navmenu.NavMenuType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An item of a user's navigation menu: a folder, or a frame opened by its code.
 */
public class NavMenuItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String code;
    private final String src;
    private final transient NavMenuType menuType;
    private final List<NavMenuItem> children = new ArrayList<>();

    public NavMenuItem(String code, String src, NavMenuType menuType) {
        this.code = code;
        this.src = src;
        this.menuType = menuType;
    }

    public String getCode() {
        return code;
    }

    /** The page the item opens. */
    public String getSrc() {
        return src;
    }

    public NavMenuType getMenuType() {
        return menuType;
    }

    public List<NavMenuItem> getChildren() {
        return children;
    }
}
