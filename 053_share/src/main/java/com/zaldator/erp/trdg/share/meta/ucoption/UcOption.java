package com.zaldator.erp.trdg.share.meta.ucoption;

public class UcOption {

    public String getEjbMethod() {
        throw new UnsupportedOperationException();
    }

    public String getMess() {
        throw new UnsupportedOperationException();
    }

    public Object getName() {
        throw new UnsupportedOperationException();
    }

    public void setName(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setMess(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setEjbClass(String arg0) {
        throw new UnsupportedOperationException();
    }

    public String getEjbClass() {
        throw new UnsupportedOperationException();
    }

    public void setEjbMethod(String arg0) {
        throw new UnsupportedOperationException();
    }
}
