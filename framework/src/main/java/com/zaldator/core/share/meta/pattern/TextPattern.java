package com.zaldator.core.share.meta.pattern;

public class TextPattern extends CawPattern {

    public Object getLookup() {
        throw new UnsupportedOperationException();
    }

    public boolean isUpperCase() {
        throw new UnsupportedOperationException();
    }

    public String getMask() {
        throw new UnsupportedOperationException();
    }

    public int getLength() {
        throw new UnsupportedOperationException();
    }

    public Object getRegex() {
        throw new UnsupportedOperationException();
    }

    public boolean isTrim() {
        throw new UnsupportedOperationException();
    }
}
