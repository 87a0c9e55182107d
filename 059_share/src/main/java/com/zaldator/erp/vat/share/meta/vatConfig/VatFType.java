package com.zaldator.erp.vat.share.meta.vatConfig;

public class VatFType {

    public void setMessCode(String arg0) {
        throw new UnsupportedOperationException();
    }

    public String getMessCode() {
        throw new UnsupportedOperationException();
    }

    public String getCode() {
        throw new UnsupportedOperationException();
    }

    public void setCode(String arg0) {
        throw new UnsupportedOperationException();
    }
}
