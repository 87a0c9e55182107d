package com.zaldator.bean.view;

public class NamecardData {

    public long getBeId() {
        throw new UnsupportedOperationException();
    }

    public long getId() {
        throw new UnsupportedOperationException();
    }

    public String getLookupType() {
        throw new UnsupportedOperationException();
    }

    public void setBeId(long arg0) {
        throw new UnsupportedOperationException();
    }

    public String getMenuCode() {
        throw new UnsupportedOperationException();
    }
}
