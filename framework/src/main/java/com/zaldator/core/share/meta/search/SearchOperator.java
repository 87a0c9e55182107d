package com.zaldator.core.share.meta.search;

public enum SearchOperator {
    equal, in, like, unlike, notin;

    public String value() {
        throw new UnsupportedOperationException();
    }
}
