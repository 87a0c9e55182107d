package com.zaldator.erp.prq.share.entity;

public class PrqSortItem {

    public void setSortType(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setTableName(String arg0) {
        throw new UnsupportedOperationException();
    }

    public String getSortType() {
        throw new UnsupportedOperationException();
    }

    public void setFieldName(String arg0) {
        throw new UnsupportedOperationException();
    }

    public String getKey() {
        throw new UnsupportedOperationException();
    }
}
