package com.zaldator.core.share.meta.search;

public enum FieldMode {
    value_formula, value;

    public int value() {
        throw new UnsupportedOperationException();
    }
}
