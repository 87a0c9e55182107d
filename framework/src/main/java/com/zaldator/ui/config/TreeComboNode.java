package com.zaldator.ui.config;

public class TreeComboNode {

    public TreeComboNode(String arg0, String arg1, String arg2, String arg3) {
        throw new UnsupportedOperationException();
    }

    public TreeComboNode() {
    }

    public Object getValue() {
        throw new UnsupportedOperationException();
    }
}
