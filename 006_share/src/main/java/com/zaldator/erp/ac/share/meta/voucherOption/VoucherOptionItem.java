package com.zaldator.erp.ac.share.meta.voucherOption;

public class VoucherOptionItem {

    public String getOptionField() {
        throw new UnsupportedOperationException();
    }

    public void setOptionField(String arg0) {
        throw new UnsupportedOperationException();
    }

    public String getOptionValue() {
        throw new UnsupportedOperationException();
    }

    public void setOptionValue(String arg0) {
        throw new UnsupportedOperationException();
    }
}
