/*
 * Holds one calculated column's settings as plain bean properties: the source column, the fold
 * kind, the result column and its data kind. There are no checks or defaults, so each stays null
 * until set.
 */
package com.zaldator.core.share.data.group;

import com.zaldator.core.share.data.SqlClassType;

import java.io.Serializable;

/**
 * A calculated column of SqlTableLib.group: calcField is the source column, fieldName the result
 * column, calcType how the group's values are folded.
 */
public class CalcField implements Serializable {

    private static final long serialVersionUID = 1L;

    private String calcField;

    private GroupType calcType;

    /**
     * The data kind is only stored here; nothing in this class derives it from calcType or from
     * the source column.
     */
    private SqlClassType fieldType;

    private String fieldName;

    public String getCalcField() {
        return calcField;
    }

    public void setCalcField(String calcField) {
        this.calcField = calcField;
    }

    public GroupType getCalcType() {
        return calcType;
    }

    public void setCalcType(GroupType calcType) {
        this.calcType = calcType;
    }

    public SqlClassType getFieldType() {
        return fieldType;
    }

    public void setFieldType(SqlClassType fieldType) {
        this.fieldType = fieldType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
}
