package com.zaldator.core.share.meta.module;

public class MdChecker {

    public void setCheckClass(String arg0) {
        throw new UnsupportedOperationException();
    }
}
