package com.zaldator.core.ejb.eao.curd;

/** A read of the rows of one table that meet a condition (SQL, as written), up to rowLimit (0: all). */
public class StReadParam {

    private String tableName;
    private String simpleCond;
    private int rowLimit;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getSimpleCond() {
        return simpleCond;
    }

    public void setSimpleCond(String simpleCond) {
        this.simpleCond = simpleCond;
    }

    public int getRowLimit() {
        return rowLimit;
    }

    public void setRowLimit(int rowLimit) {
        this.rowLimit = rowLimit;
    }
}
