package com.zaldator.erp.core.share.entity;

public class SumTypeField {

    public void setKey(String arg0) {
        throw new UnsupportedOperationException();
    }

    public String getFieldName() {
        throw new UnsupportedOperationException();
    }

    public String getFieldType() {
        throw new UnsupportedOperationException();
    }
}
