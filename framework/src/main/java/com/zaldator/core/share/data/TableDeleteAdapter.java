package com.zaldator.core.share.data;

public class TableDeleteAdapter implements ITableDelete {

    public int srcRow;

    public SqlTable src;

    public SqlTable rowData;

    public TableDeleteAdapter(SqlTable arg0) {
        throw new UnsupportedOperationException();
    }

    public boolean condition() {
        throw new UnsupportedOperationException();
    }

    public void action() {
        throw new UnsupportedOperationException();
    }
}
