package com.zaldator.erp.vat.share.meta.vatConfig;

import java.util.List;

public class VatVar {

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

    public String getValue() {
        throw new UnsupportedOperationException();
    }

    public void setfTypeList(List<String> arg0) {
        throw new UnsupportedOperationException();
    }

    public List<String> getfTypeList() {
        throw new UnsupportedOperationException();
    }

    public void setValue(String arg0) {
        throw new UnsupportedOperationException();
    }
}
