package com.zaldator.erp.ac.share.meta.jlConf;

public class JlConfCond {

    public String getField() {
        throw new UnsupportedOperationException();
    }

    public void setField(String arg0) {
        throw new UnsupportedOperationException();
    }

    public Object getValue() {
        throw new UnsupportedOperationException();
    }

    public String getOperator() {
        throw new UnsupportedOperationException();
    }

    public void setValue(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setOperator(String arg0) {
        throw new UnsupportedOperationException();
    }
}
