package com.zaldator.core.share.meta.pattern;

public class OptionItem {

    public String getLabel() {
        throw new UnsupportedOperationException();
    }

    public String getValue() {
        throw new UnsupportedOperationException();
    }

    public void setValue(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setLabel(String arg0) {
        throw new UnsupportedOperationException();
    }
}
