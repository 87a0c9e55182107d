package com.zaldator.core.share.data.ireport;

public class CawReportTable {

    public CawReportSqlTable getData() {
        throw new UnsupportedOperationException();
    }

    public int reccount() {
        throw new UnsupportedOperationException();
    }
}
