package com.zaldator.erp.trdg.share.meta.refcode;

public class RefCode {

    public String getEjbMethod() {
        throw new UnsupportedOperationException();
    }

    public String getName() {
        throw new UnsupportedOperationException();
    }

    public void setName(String arg0) {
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
