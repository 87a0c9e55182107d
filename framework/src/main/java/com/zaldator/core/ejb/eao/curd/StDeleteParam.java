package com.zaldator.core.ejb.eao.curd;

/** A delete of the rows of one table that meet a condition (SQL, as written). */
public class StDeleteParam {

    private String tableName;
    private String simpleCond;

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
}
