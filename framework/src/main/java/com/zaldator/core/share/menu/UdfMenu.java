package com.zaldator.core.share.menu;

import java.util.List;

public class UdfMenu {

    public List<String> getMenus(String arg0) {
        throw new UnsupportedOperationException();
    }

    public ImenuInfo getMenuRoot() {
        throw new UnsupportedOperationException();
    }

    public UDFMenuTreeNode getUdfMenuRoot() {
        throw new UnsupportedOperationException();
    }

    public List<String> getMenuKeys() {
        throw new UnsupportedOperationException();
    }

    public static void init() {
        throw new UnsupportedOperationException();
    }

    public static void markWillInit() {
        throw new UnsupportedOperationException();
    }
}
