/*
 * Pairs a table name and a column name with a FieldRight level. Both names start as null, and the
 * right starts as editable, the least restrictive level.
 */
package com.zaldator.core.share.dto;

import java.io.Serializable;

/** A user's right on one column of a table. */
public class FieldRightDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String tableName;
    private String columnName;
    /**
     * Editable is also what FieldRight.getFieldRight returns for an unknown level.
     */
    private FieldRight fieldRight = FieldRight.editable;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public FieldRight getFieldRight() {
        return fieldRight;
    }

    public void setFieldRight(FieldRight fieldRight) {
        this.fieldRight = fieldRight;
    }

}
