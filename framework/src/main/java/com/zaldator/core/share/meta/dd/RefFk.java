package com.zaldator.core.share.meta.dd;

public class RefFk {

    public String getTable() {
        throw new UnsupportedOperationException();
    }

    public String getFkName() {
        throw new UnsupportedOperationException();
    }
}
