package com.zaldator.core.share.query;

public class QueryOutputInfo {

    public String getTableName() {
        throw new UnsupportedOperationException();
    }

    public String getCode() {
        throw new UnsupportedOperationException();
    }

    public String getTableAlias() {
        throw new UnsupportedOperationException();
    }

    public String getColName() {
        throw new UnsupportedOperationException();
    }
}
