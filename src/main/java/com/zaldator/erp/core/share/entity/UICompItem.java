/*
 * Serializable value object with ten fields, filled either by setters or by a constructor chain.
 * Each shorter constructor forwards to the next longer one, adding one or more defaults, until the
 * ten-argument constructor assigns every field. The chain sets readonly and showLabel to true and
 * suffixLabel and style to empty strings. The no-argument constructor leaves strings null,
 * booleans false and count zero instead.
 */
package com.zaldator.erp.core.share.entity;

import java.io.Serializable;

public class UICompItem implements Serializable {

    /**
     * Fixed stream id; a different value would make earlier serialized instances fail to load.
     */
    private static final long serialVersionUID = 1L;

    private String fieldName;

    private String fieldMess;

    private String fieldType;

    /**
     * Typed as Object, so any value is accepted and readers must cast it to the type they expect.
     */
    private Object fieldValue;

    private boolean readonly;

    private boolean showLabel;

    private String pattern;

    private String suffixLabel;

    private String style;

    /**
     * Set from the first constructor argument with no range check.
     */
    private int count;

    /**
     * Unlike the chain below, this leaves readonly and showLabel false and suffixLabel and style
     * null.
     */
    public UICompItem() {
    }

    /**
     * Example: new UICompItem(1, "a", "b", "c", v, p) ends with readonly true, showLabel true,
     * suffixLabel "" and style "".
     */
    public UICompItem(int count, String fieldName, String fieldMess, String fieldType, Object fieldValue, String pattern) {
        this(count, fieldName, fieldMess, fieldType, fieldValue, pattern, true, true);
    }

    public UICompItem(int count, String fieldName, String fieldMess, String fieldType, Object fieldValue, String pattern, boolean readonly, boolean showLabel) {
        this(count, fieldName, fieldMess, fieldType, fieldValue, pattern, readonly, showLabel, "");
    }

    /**
     * Passes an empty style on; the other arguments pass through unchanged.
     */
    public UICompItem(int count, String fieldName, String fieldMess, String fieldType, Object fieldValue, String pattern, boolean readonly, boolean showLabel, String suffixLabel) {
        this(count, fieldName, fieldMess, fieldType, fieldValue, pattern, readonly, showLabel, suffixLabel, "");
    }

    /**
     * The only constructor that assigns fields; every other chained constructor ends here.
     */
    public UICompItem(int count, String fieldName, String fieldMess, String fieldType, Object fieldValue, String pattern, boolean readonly, boolean showLabel, String suffixLabel, String style) {
        this.count = count;
        this.fieldName = fieldName;
        this.fieldMess = fieldMess;
        this.fieldType = fieldType;
        this.fieldValue = fieldValue;
        this.pattern = pattern;
        this.readonly = readonly;
        this.showLabel = showLabel;
        this.suffixLabel = suffixLabel;
        this.style = style;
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

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public Object getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(Object fieldValue) {
        this.fieldValue = fieldValue;
    }

    public boolean isReadonly() {
        return readonly;
    }

    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }

    public boolean isShowLabel() {
        return showLabel;
    }

    public void setShowLabel(boolean showLabel) {
        this.showLabel = showLabel;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public String getSuffixLabel() {
        return suffixLabel;
    }

    public void setSuffixLabel(String suffixLabel) {
        this.suffixLabel = suffixLabel;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
