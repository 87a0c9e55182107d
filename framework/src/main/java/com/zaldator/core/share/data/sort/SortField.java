package com.zaldator.core.share.data.sort;

public class SortField {

    public void setAscending(boolean arg0) {
        throw new UnsupportedOperationException();
    }

    public String getFieldName() {
        throw new UnsupportedOperationException();
    }

    public void setFieldName(String arg0) {
        throw new UnsupportedOperationException();
    }
}
