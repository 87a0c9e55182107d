/*
 * Describes one attribute field on a table: its id, label text, required flag and count. It also
 * holds the attribute type's column type, text length and number format, and one value slot for
 * each kind of value (text, date, number and boolean), alongside a long fieldValue. It is a
 * serializable holder with no logic; nothing here picks which value slot applies.
 */
package com.zaldator.erp.core.share.entity;

import com.zaldator.core.share.lib.DateLib;

import java.io.Serializable;
import java.util.Date;

public class AttTypeField implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fieldId;
    private String tableName;
    private String fieldName;
    private String fieldMess;
    /**
     * fieldValue is a long that starts at 0 and is separate from the typed value slots below.
     */
    private long fieldValue = 0;
    private boolean required;
    private int count;

    //Attribute Type Value
    private long attTypeId = 0;
    private String colType;
    private int textLength;
    /**
     * Each value slot starts with a default (empty text, DateLib's empty time, 0 and false), and a
     * read returns that default until a setter runs.
     */
    private String textValue = "";
    private Date dateValue = DateLib.getEmptyTime();
    /**
     * numPoint starts at 1 and numDecimal at 0; nothing here checks them against numValue or
     * textLength.
     */
    private int numPoint = 1;
    private int numDecimal = 0;
    private double numValue = 0D;
    private boolean booleanValue = false;

    public AttTypeField() {
    }

    /**
     * messCode is stored in fieldMess as given; colType, textLength, attTypeId and the value slots
     * keep their defaults.
     */
    public AttTypeField(int count, String fieldId, String tableName, String fieldName,
                        String messCode, boolean required) {
        this.count = count;
        this.fieldId = fieldId;
        this.tableName = tableName;
        this.fieldName = fieldName;
        this.fieldMess = messCode;
        this.required = required;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getFieldMess() {
        return fieldMess;
    }

    public void setFieldMess(String fieldMess) {
        this.fieldMess = fieldMess;
    }

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public long getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(long fieldValue) {
        this.fieldValue = fieldValue;
    }

    public long getAttTypeId() {
        return attTypeId;
    }

    public void setAttTypeId(long attTypeId) {
        this.attTypeId = attTypeId;
    }

    public String getColType() {
        return colType;
    }

    public void setColType(String colType) {
        this.colType = colType;
    }

    public int getTextLength() {
        return textLength;
    }

    public void setTextLength(int textLength) {
        this.textLength = textLength;
    }

    public String getTextValue() {
        return textValue;
    }

    public void setTextValue(String textValue) {
        this.textValue = textValue;
    }

    public Date getDateValue() {
        return dateValue;
    }

    public void setDateValue(Date dateValue) {
        this.dateValue = dateValue;
    }

    /**
     * Boxes the primitive numValue into a Double, so this never returns null.
     */
    public Double getNumValue() {
        return numValue;
    }

    /**
     * The Double is unboxed into a primitive double, so passing null throws a
     * NullPointerException.
     */
    public void setNumValue(Double numValue) {
        this.numValue = numValue;
    }

    public int getNumPoint() {
        return numPoint;
    }

    public void setNumPoint(int numPoint) {
        this.numPoint = numPoint;
    }

    public int getNumDecimal() {
        return numDecimal;
    }

    public void setNumDecimal(int numDecimal) {
        this.numDecimal = numDecimal;
    }

    public boolean isBooleanValue() {
        return booleanValue;
    }

    public void setBooleanValue(boolean booleanValue) {
        this.booleanValue = booleanValue;
    }
}
