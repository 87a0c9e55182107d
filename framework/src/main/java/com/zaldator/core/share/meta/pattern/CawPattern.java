package com.zaldator.core.share.meta.pattern;

public class CawPattern {

    public String getCode() {
        throw new UnsupportedOperationException();
    }

    public String getType() {
        throw new UnsupportedOperationException();
    }
}
