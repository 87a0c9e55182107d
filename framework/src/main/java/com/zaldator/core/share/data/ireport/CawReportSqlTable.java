package com.zaldator.core.share.data.ireport;

import com.zaldator.core.share.data.SqlTable;

public class CawReportSqlTable extends SqlTable {

    public void appendRec() {
        throw new UnsupportedOperationException();
    }

    public boolean next() {
        throw new UnsupportedOperationException();
    }

    public int thisRec() {
        throw new UnsupportedOperationException();
    }

    public void setValue(String arg0, Object arg1) {
        throw new UnsupportedOperationException();
    }

    public void resetToFirst() {
        throw new UnsupportedOperationException();
    }
}
