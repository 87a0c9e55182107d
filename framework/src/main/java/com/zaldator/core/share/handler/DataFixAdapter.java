package com.zaldator.core.share.handler;

public class DataFixAdapter implements DataFix {

    public DataFix.RangeType getRange() {
        throw new UnsupportedOperationException();
    }

    public int run() {
        throw new UnsupportedOperationException();
    }
}
