package com.zaldator.erp.prq.share.entity;

import java.io.Serializable;

/**
 * One sort field of an MRP priority: a table and field, and the order ("asc" or "desc"). Saved as
 * JSON in the priority's prioritySort; the key "table.field" names the column of the sort table.
 */
public class PrqSortItem implements Serializable {

    private static final long serialVersionUID = 3175482265804386118L;

    private String tableName;
    private String fieldName;
    private String sortType;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getSortType() {
        return sortType;
    }

    public void setSortType(String sortType) {
        this.sortType = sortType;
    }

    /**
     * "table.field", as the sort key is entered and as the sort table names its columns.
     */
    public String getKey() {
        return tableName + "." + fieldName;
    }
}
