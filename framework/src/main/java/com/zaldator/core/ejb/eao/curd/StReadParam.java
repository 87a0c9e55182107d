package com.zaldator.core.ejb.eao.curd;

public class StReadParam {

    public void setTableName(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setRowLimit(int arg0) {
        throw new UnsupportedOperationException();
    }

    public void setSimpleCond(String arg0) {
        throw new UnsupportedOperationException();
    }
}
