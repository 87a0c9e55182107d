package com.zaldator.core.share.dto;

public enum FieldRight {
    editable, readonly, hidden, censored;

    public static FieldRight getFieldRight(int arg0) {
        throw new UnsupportedOperationException();
    }

    public int getLevel() {
        throw new UnsupportedOperationException();
    }
}
