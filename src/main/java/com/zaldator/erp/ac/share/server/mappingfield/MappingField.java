package com.zaldator.erp.ac.share.server.mappingfield;

import java.io.Serializable;

/**
 * One row of a voucher rule's field mapping panel: the voucher field and where its value comes
 * from. fieldType "value" and "formula" use dfValue, "field" a targetTable.targetField of the
 * source document and "source" a bare targetField. A new row starts as an empty "field" mapping.
 */
public class MappingField implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key = "";
    private String fieldName = "";
    private String fieldType = "field";
    private String fieldPattern = "";
    private String dfValue = "";
    private String targetTable = "";
    private String targetField = "";
    private String targetValue = "";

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

    public String getFieldPattern() {
        return fieldPattern;
    }

    public void setFieldPattern(String fieldPattern) {
        this.fieldPattern = fieldPattern;
    }

    public String getDfValue() {
        return dfValue;
    }

    public void setDfValue(String dfValue) {
        this.dfValue = dfValue;
    }

    public String getTargetTable() {
        return targetTable;
    }

    public void setTargetTable(String targetTable) {
        this.targetTable = targetTable;
    }

    public String getTargetField() {
        return targetField;
    }

    public void setTargetField(String targetField) {
        this.targetField = targetField;
    }

    public String getTargetValue() {
        return targetValue;
    }

    public void setTargetValue(String targetValue) {
        this.targetValue = targetValue;
    }
}
