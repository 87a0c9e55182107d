package com.zaldator.core.share.util;

public enum ModuleFuncRight {
    SAVE_OTHERUSER, SAVE, SAVE_NEW;

    public String getValue() {
        throw new UnsupportedOperationException();
    }
}
