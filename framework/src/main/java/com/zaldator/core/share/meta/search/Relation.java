package com.zaldator.core.share.meta.search;

public class Relation {

    public void setCol(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setTarSt(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setTarCol(String arg0) {
        throw new UnsupportedOperationException();
    }

    public String getCol() {
        throw new UnsupportedOperationException();
    }
}
