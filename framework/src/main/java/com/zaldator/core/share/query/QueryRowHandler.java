package com.zaldator.core.share.query;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.query.entities.QueryOutputColumn;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class QueryRowHandler {

    public void handleOutputCols(List<QueryOutputColumn> arg0) {
        throw new UnsupportedOperationException();
    }

    public void setBatchHandleSize(int arg0) {
        throw new UnsupportedOperationException();
    }

    public SqlTable getSqlResultWithTran(String arg0) {
        throw new UnsupportedOperationException();
    }

    public int getBatchHandleSize() {
        throw new UnsupportedOperationException();
    }

    protected boolean pass(SqlTable arg0) {
        throw new UnsupportedOperationException();
    }

    public Collection<QueryOutputInfo> getOutputColumns() {
        throw new UnsupportedOperationException();
    }

    public Map getArgMap() {
        throw new UnsupportedOperationException();
    }

    protected void init() {
        throw new UnsupportedOperationException();
    }
}
