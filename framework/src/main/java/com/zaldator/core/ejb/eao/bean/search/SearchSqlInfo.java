package com.zaldator.core.ejb.eao.bean.search;

public class SearchSqlInfo {

    public Object getShowOnlyCols() {
        throw new UnsupportedOperationException();
    }

    public void setCountSql(String arg0) {
        throw new UnsupportedOperationException();
    }

    public String getCountSql() {
        throw new UnsupportedOperationException();
    }

    public String getSearchSql() {
        throw new UnsupportedOperationException();
    }

    public void setShowOnlyCols(Object arg0) {
        throw new UnsupportedOperationException();
    }

    public void setSearchSql(String arg0) {
        throw new UnsupportedOperationException();
    }
}
