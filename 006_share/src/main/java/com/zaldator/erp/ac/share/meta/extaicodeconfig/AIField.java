package com.zaldator.erp.ac.share.meta.extaicodeconfig;

public class AIField {

    public void setDesc(Object arg0) {
        throw new UnsupportedOperationException();
    }

    public void setTable(Object arg0) {
        throw new UnsupportedOperationException();
    }

    public void setType(String arg0) {
        throw new UnsupportedOperationException();
    }

    public String getMess() {
        throw new UnsupportedOperationException();
    }

    public String getTable() {
        throw new UnsupportedOperationException();
    }

    public String getType() {
        throw new UnsupportedOperationException();
    }

    public String getDesc() {
        throw new UnsupportedOperationException();
    }

    public void setMess(Object arg0) {
        throw new UnsupportedOperationException();
    }
}
