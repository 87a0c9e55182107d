package com.zaldator.core.share.meta.search;

public class Slave {

    public void setSlaveEjb(String arg0) {
        throw new UnsupportedOperationException();
    }

    public String getSlaveEjb() {
        throw new UnsupportedOperationException();
    }
}
