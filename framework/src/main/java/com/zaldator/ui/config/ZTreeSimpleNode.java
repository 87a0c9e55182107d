package com.zaldator.ui.config;

public class ZTreeSimpleNode extends TreeComboNode {

    public void setName(String arg0) {
        throw new UnsupportedOperationException();
    }

    public String getKey() {
        throw new UnsupportedOperationException();
    }
}
