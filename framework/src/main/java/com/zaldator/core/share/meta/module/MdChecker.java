package com.zaldator.core.share.meta.module;

public class MdChecker {

    private String checkClass;

    public String getCheckClass() {
        return checkClass;
    }

    public void setCheckClass(String arg0) {
        this.checkClass = arg0;
    }
}
