package com.zaldator.core.share.meta.search;

/** What the right side of a condition holds: a value, or a formula that gives the value. */
public enum FieldMode {
    value_formula(1), value(0);

    private final int mode;

    FieldMode(int mode) {
        this.mode = mode;
    }

    public int value() {
        return mode;
    }
}
