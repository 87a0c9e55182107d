package com.zaldator.core.share.query;

import java.io.Serializable;

/** A column of a query result: its code and the table (and its alias in the query) and column it shows. */
public class QueryOutputInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String code;
    private String tableName;
    private String tableAlias;
    private String colName;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getTableAlias() {
        return tableAlias;
    }

    public void setTableAlias(String tableAlias) {
        this.tableAlias = tableAlias;
    }

    public String getColName() {
        return colName;
    }

    public void setColName(String colName) {
        this.colName = colName;
    }

}
