package com.zaldator.erp.ac.share.server.batchgenjlfield;

import com.zaldator.core.share.meta.dd.DdColumn;

import java.io.Serializable;

/**
 * One voucher field that batch voucher generation may overwrite: the field, its column and
 * pattern, whether it is to be updated and the value given to it (of the column's type, edited
 * on the screen). key tells the rows of the screen apart.
 */
public class BatchGenJlUpdateField implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key = "";
    private String fieldName = "";
    private String fieldType = "value";
    private String fieldPattern = "";
    private Object dfValue = "";
    private boolean updateNeed;
    private DdColumn ddColumn;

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

    public Object getDfValue() {
        return dfValue;
    }

    public void setDfValue(Object dfValue) {
        this.dfValue = dfValue;
    }

    public boolean isUpdateNeed() {
        return updateNeed;
    }

    public void setUpdateNeed(boolean updateNeed) {
        this.updateNeed = updateNeed;
    }

    public DdColumn getDdColumn() {
        return ddColumn;
    }

    public void setDdColumn(DdColumn ddColumn) {
        this.ddColumn = ddColumn;
    }
}
