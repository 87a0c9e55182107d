package com.zaldator.core.share.udf;

public enum UdfColType {
    ;

    public String getValue() {
        throw new UnsupportedOperationException();
    }
}
