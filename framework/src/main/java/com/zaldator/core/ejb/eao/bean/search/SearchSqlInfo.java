package com.zaldator.core.ejb.eao.bean.search;

import java.io.Serializable;

/** The SQL of a lookup: the rows to show, and the count of all rows it finds. */
public class SearchSqlInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String searchSql = "";
    private String countSql = "";
    private Object showOnlyCols;

    public String getSearchSql() {
        return searchSql;
    }

    public void setSearchSql(String searchSql) {
        this.searchSql = searchSql;
    }

    public String getCountSql() {
        return countSql;
    }

    public void setCountSql(String countSql) {
        this.countSql = countSql;
    }

    /** The only columns the lookup shows, when a generator limits them. */
    public Object getShowOnlyCols() {
        return showOnlyCols;
    }

    public void setShowOnlyCols(Object showOnlyCols) {
        this.showOnlyCols = showOnlyCols;
    }
}
