package com.zaldator.core.share.menu;

import java.util.List;

public class ImenuInfo {

    public String getMess() {
        throw new UnsupportedOperationException();
    }

    public boolean isFolder() {
        throw new UnsupportedOperationException();
    }

    public String getMenuKey() {
        throw new UnsupportedOperationException();
    }

    public List<ImenuInfo> getChilds() {
        throw new UnsupportedOperationException();
    }
}
