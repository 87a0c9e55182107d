package com.zaldator.core.ejb.eao.curd;

import com.zaldator.core.share.data.SqlTable;

import java.util.List;

/** A save of the rows of a table; fields, when given, are the only columns written. */
public class StUpdateParam {

    private String tableName;
    private SqlTable data;
    private List<String> fields;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public SqlTable getData() {
        return data;
    }

    public void setData(SqlTable data) {
        this.data = data;
    }

    public List<String> getFields() {
        return fields;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }
}
