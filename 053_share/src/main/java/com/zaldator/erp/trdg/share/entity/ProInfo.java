package com.zaldator.erp.trdg.share.entity;

public class ProInfo {

    public Object getUnitId() {
        throw new UnsupportedOperationException();
    }

    public void setProId(long arg0) {
        throw new UnsupportedOperationException();
    }

    public void setUnitId(long arg0) {
        throw new UnsupportedOperationException();
    }

    public void setQty(double arg0) {
        throw new UnsupportedOperationException();
    }

    public Object getProId() {
        throw new UnsupportedOperationException();
    }

    public Object getQty() {
        throw new UnsupportedOperationException();
    }
}
