package com.zaldator.core.share.meta.search;

public class FormatSort {

    public void setAscending(boolean arg0) {
        throw new UnsupportedOperationException();
    }

    public void setColName(String arg0) {
        throw new UnsupportedOperationException();
    }

    public boolean isAscending() {
        throw new UnsupportedOperationException();
    }

    public String getColName() {
        throw new UnsupportedOperationException();
    }
}
