package com.zaldator.erp.core.share.entity;

public class TreeOutputColumn {

    public void setDesc(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setId(int arg0) {
        throw new UnsupportedOperationException();
    }

    public void setMessCode(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setCode(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setPattern(String arg0) {
        throw new UnsupportedOperationException();
    }
}
