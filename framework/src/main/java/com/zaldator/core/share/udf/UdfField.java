/*
 * Holds the settings of one user-defined column as a plain bean. Each setter stores its value with
 * no check, so callers must keep the values consistent with the column type and with each other.
 */
package com.zaldator.core.share.udf;

import java.io.Serializable;

/** A user-defined column to add to a table: its code, table, column type (UdfColType value), label and the settings of its type. */
public class UdfField implements Serializable {

    /**
     * With this fixed, instances serialized before a field is added or removed still read back,
     * and any new field is left at its default.
     */
    private static final long serialVersionUID = 1L;

    /**
     * code and tableSrc stay null until set.
     */
    private String code;
    private String tableSrc;
    /**
     * Held as text, so any string is stored; UdfColType.getValue gives the text of a type, for
     * example "boolean" for boolean_.
     */
    private String colType;
    /**
     * Starts as "" rather than null, so getLabelMess returns null only if null is set.
     */
    private String labelMess = "";
    private boolean colReq;
    private boolean i18nField;
    private boolean updated;
    private boolean enableFk;
    /**
     * textLength, numDecimal and numPoint are 0 until set, and no range is enforced here.
     */
    private int textLength;
    private int numDecimal;
    private int numPoint;
    /**
     * stSearchType and faceOption also start as "", like labelMess.
     */
    private String stSearchType = "";
    private String faceOption = "";

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getTableSrc() {
        return tableSrc;
    }

    public void setTableSrc(String tableSrc) {
        this.tableSrc = tableSrc;
    }

    public String getColType() {
        return colType;
    }

    public void setColType(String colType) {
        this.colType = colType;
    }

    public String getLabelMess() {
        return labelMess;
    }

    public void setLabelMess(String labelMess) {
        this.labelMess = labelMess;
    }

    public boolean isColReq() {
        return colReq;
    }

    public void setColReq(boolean colReq) {
        this.colReq = colReq;
    }

    public boolean isI18nField() {
        return i18nField;
    }

    public void setI18nField(boolean i18nField) {
        this.i18nField = i18nField;
    }

    public boolean isUpdated() {
        return updated;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    public boolean isEnableFk() {
        return enableFk;
    }

    public void setEnableFk(boolean enableFk) {
        this.enableFk = enableFk;
    }

    public int getTextLength() {
        return textLength;
    }

    public void setTextLength(int textLength) {
        this.textLength = textLength;
    }

    public int getNumDecimal() {
        return numDecimal;
    }

    public void setNumDecimal(int numDecimal) {
        this.numDecimal = numDecimal;
    }

    public int getNumPoint() {
        return numPoint;
    }

    public void setNumPoint(int numPoint) {
        this.numPoint = numPoint;
    }

    public String getStSearchType() {
        return stSearchType;
    }

    public void setStSearchType(String stSearchType) {
        this.stSearchType = stSearchType;
    }

    public String getFaceOption() {
        return faceOption;
    }

    public void setFaceOption(String faceOption) {
        this.faceOption = faceOption;
    }

}
