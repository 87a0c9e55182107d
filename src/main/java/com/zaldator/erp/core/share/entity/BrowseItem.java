/*
 * Describes one browse item: a field name, its label, a display pattern, an edit type, a width, a
 * decimal count, an editable flag, a select-all flag and an optional lookup field. The
 * constructors form a chain in which each shorter one adds one default and calls the next, down to
 * the eight-argument constructor that sets every field.
 */
package com.zaldator.erp.core.share.entity;

import java.io.Serializable;

public class BrowseItem implements Serializable {
    private static final long serialVersionUID = -4929170988040605910L;

    private String fieldName;
    private String fieldMess;
    private String pattern;
    private String editType;
    private boolean editable = false;
    private boolean allowSelectAll = true;
    /**
     * These field defaults (width 120, decimal -1, editable false, allowSelectAll true) match the
     * constructor defaults, so the no-argument constructor gives the same values, apart from
     * leaving the strings null.
     */
    private int width = 120;
    private int decimal = -1;
    /**
     * No constructor takes lookupField, so it starts null and is set only through its setter.
     */
    private String lookupField;

    public BrowseItem() {
    }

    /**
     * Arguments come in the order fieldName, editType, fieldMess, pattern, which differs from the
     * order the fields are declared in. For example, new BrowseItem("qty", "num", "label", "#")
     * gives width 120, editable false, decimal -1 and allowSelectAll true.
     */
    public BrowseItem(String fieldName, String editType, String fieldMess, String pattern) {
        this(fieldName, editType, fieldMess, pattern, 120);
    }

    public BrowseItem(String fieldName, String editType, String fieldMess, String pattern, int width) {
        this(fieldName, editType, fieldMess, pattern, width, false);
    }
    
    public BrowseItem(String fieldName, String editType, String fieldMess, String pattern, int width, boolean editable) {
        this(fieldName, editType, fieldMess, pattern, width, editable, -1);
    }

    public BrowseItem(String fieldName, String editType, String fieldMess, String pattern, int width, boolean editable, int decimal) {
        this(fieldName, editType, fieldMess, pattern, width, editable, decimal, true);
    }

    public BrowseItem(String fieldName, String editType, String fieldMess, String pattern, int width, boolean editable, int decimal, boolean allowSelectAll) {
        this.fieldName = fieldName;
        this.editType = editType;
        this.fieldMess = fieldMess;
        this.pattern = pattern;
        this.width = width;
        this.editable = editable;
        this.decimal = decimal;
        this.allowSelectAll = allowSelectAll;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldMess() {
        return fieldMess;
    }

    public void setFieldMess(String fieldMess) {
        this.fieldMess = fieldMess;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Stores any int as the width, including zero and negative values.
     */
    public void setWidth(int fieldWidth) {
        this.width = fieldWidth;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String fieldPattern) {
        this.pattern = fieldPattern;
    }

    public String getEditType() {
        return editType;
    }

    public void setEditType(String editType) {
        this.editType = editType;
    }

    public int getDecimal() {
        return decimal;
    }

    public void setDecimal(int decimal) {
        this.decimal = decimal;
    }

    public String getLookupField() {
        return lookupField;
    }

    public void setLookupField(String lookupField) {
        this.lookupField = lookupField;
    }

    public boolean isAllowSelectAll() {
        return allowSelectAll;
    }

    public void setAllowSelectAll(boolean allowSelectAll) {
        this.allowSelectAll = allowSelectAll;
    }
}
