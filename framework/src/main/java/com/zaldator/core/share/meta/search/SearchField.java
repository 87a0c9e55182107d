package com.zaldator.core.share.meta.search;

public class SearchField {

    public String getPattern() {
        throw new UnsupportedOperationException();
    }

    public String getMess() {
        throw new UnsupportedOperationException();
    }

    public boolean isFolder() {
        throw new UnsupportedOperationException();
    }

    public String getParentKey() {
        throw new UnsupportedOperationException();
    }

    public String getKey() {
        throw new UnsupportedOperationException();
    }
}
