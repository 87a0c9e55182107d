package com.zaldator.core.share.meta.dd;

public class DdFk {

    public String getColumns() {
        throw new UnsupportedOperationException();
    }
}
