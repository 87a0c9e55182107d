package com.zaldator.core.share.meta.search;

import com.zaldator.core.share.data.SqlTable;

public class SearchResult {

    public SqlTable getResultTable() {
        throw new UnsupportedOperationException();
    }

    public void setResultTable(SqlTable arg0) {
        throw new UnsupportedOperationException();
    }

    public void setTotalRows(int arg0) {
        throw new UnsupportedOperationException();
    }

    public int getTotalRows() {
        throw new UnsupportedOperationException();
    }
}
