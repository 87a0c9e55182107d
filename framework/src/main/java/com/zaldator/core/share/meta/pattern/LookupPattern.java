package com.zaldator.core.share.meta.pattern;

public class LookupPattern extends CawPattern {

    public void setType(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setCode(String arg0) {
        throw new UnsupportedOperationException();
    }
}
