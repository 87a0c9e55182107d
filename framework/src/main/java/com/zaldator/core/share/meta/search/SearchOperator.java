package com.zaldator.core.share.meta.search;

/** The operators of search conditions, as written in SQL. */
public enum SearchOperator {
    equal("="), in("in"), like("like"), unlike("not like"), notin("not in");

    private final String sql;

    SearchOperator(String sql) {
        this.sql = sql;
    }

    public String value() {
        return sql;
    }
}
