package com.zaldator.core.share.udf;

public class UdfField {

    public void setFaceOption(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setStSearchType(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setI18nField(boolean arg0) {
        throw new UnsupportedOperationException();
    }

    public void setUpdated(boolean arg0) {
        throw new UnsupportedOperationException();
    }

    public void setColType(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setNumDecimal(int arg0) {
        throw new UnsupportedOperationException();
    }

    public void setLabelMess(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setTableSrc(String arg0) {
        throw new UnsupportedOperationException();
    }

    public Object getCode() {
        throw new UnsupportedOperationException();
    }

    public void setCode(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setColReq(boolean arg0) {
        throw new UnsupportedOperationException();
    }

    public void setEnableFk(boolean arg0) {
        throw new UnsupportedOperationException();
    }

    public void setNumPoint(int arg0) {
        throw new UnsupportedOperationException();
    }

    public void setTextLength(int arg0) {
        throw new UnsupportedOperationException();
    }
}
