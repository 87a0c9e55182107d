package com.zaldator.core.share.data;

public class TableAppendAuto implements ITableAppend {

    public int srcRow;

    public int incRow;

    public TableAppendAuto(SqlTable arg0, SqlTable arg1) {
        throw new UnsupportedOperationException();
    }

    public boolean isNeedAutoAppend() {
        throw new UnsupportedOperationException();
    }

    public void manualAppend() {
        throw new UnsupportedOperationException();
    }

    public SqlTable getSrcData() {
        throw new UnsupportedOperationException();
    }

    public SqlTable getIncData() {
        throw new UnsupportedOperationException();
    }

    public void init() {
        throw new UnsupportedOperationException();
    }

    public boolean condition() {
        throw new UnsupportedOperationException();
    }

    public void action() {
        throw new UnsupportedOperationException();
    }
}
