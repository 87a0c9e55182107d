package com.zaldator.core.share.meta.search;

public class FormatCol {

    public String getColMess() {
        throw new UnsupportedOperationException();
    }

    public void setColName(String arg0) {
        throw new UnsupportedOperationException();
    }

    public int getWidth() {
        throw new UnsupportedOperationException();
    }

    public String getColName() {
        throw new UnsupportedOperationException();
    }

    public void setColMess(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setWidth(int arg0) {
        throw new UnsupportedOperationException();
    }
}
