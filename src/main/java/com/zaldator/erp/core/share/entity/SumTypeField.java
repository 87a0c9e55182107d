package com.zaldator.erp.core.share.entity;

import java.io.Serializable;

/**
 * One row of a business rule's mapping table: how a numeric field of the check table is merged
 * when rows are grouped (type "1" or "2" sum, "2" then averaged, "3" count, "4" keep, "5" max).
 * Saved as JSON in the rule setting's mappingInfo; key tells the rows of the screen apart.
 */
public class SumTypeField implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;
    private String fieldName;
    private String fieldType;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }
}
