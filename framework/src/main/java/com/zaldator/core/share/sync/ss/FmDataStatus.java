package com.zaldator.core.share.sync.ss;

public class FmDataStatus {

    public boolean isSeparate() {
        throw new UnsupportedOperationException();
    }
}
