package com.zaldator.core.share.lang.enums;

public enum ApvStatus {
    Approved;

    public String getValue() {
        throw new UnsupportedOperationException();
    }
}
