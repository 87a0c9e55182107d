package com.zaldator.core.share.menu;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A node of the menu tree as the users see it: its menu code, label and sub-nodes. */
public class ImenuInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String menuKey;
    private final String mess;
    private final boolean folder;
    private final List<ImenuInfo> childs = new ArrayList<>();

    public ImenuInfo(String menuKey, String mess, boolean folder) {
        this.menuKey = menuKey;
        this.mess = mess;
        this.folder = folder;
    }

    public String getMenuKey() {
        return menuKey;
    }

    public String getMess() {
        return mess;
    }

    public boolean isFolder() {
        return folder;
    }

    public List<ImenuInfo> getChilds() {
        return childs;
    }
}
