/*
 * Describes one generate button for an attribute-set field: the button id, the table and field it
 * targets, a message code for the field label, a generation rule, a count, and serial-number
 * settings. getBtnMess builds the button caption by filling a shared message template with the
 * field's label.
 */
package com.zaldator.erp.core.share.entity;

import com.zaldator.core.share.server.CawGlobal;

import java.io.Serializable;

public class AttSetFieldGenBtn implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final String BtnIdPrefix = "btnAttSetGenFields_";

    private long ruleId;
    private String btnId;
    private String tableName;
    private String fieldName;
    private String fieldMessCode;
    private String genRule;
    private int count;
    private int nextSerialNo;
    private boolean isGenNextSerialNo;

    public AttSetFieldGenBtn() {
    }

    /**
     * ruleId and nextSerialNo stay 0 and isGenNextSerialNo stays false; they can only be set
     * through their setters.
     */
    public AttSetFieldGenBtn(int count, String btnId, String tableName, String fieldName, String fieldMessCode,
                             String genRule) {
        this.count = count;
        this.btnId = btnId;
        this.tableName = tableName;
        this.fieldName = fieldName;
        this.fieldMessCode = fieldMessCode;
        this.genRule = genRule;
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

    public String getFieldMessCode() {
        return fieldMessCode;
    }

    public void setFieldMessCode(String fieldMessCode) {
        this.fieldMessCode = fieldMessCode;
    }

    public String getGenRule() {
        return genRule;
    }

    public void setGenRule(String genRule) {
        this.genRule = genRule;
    }

    public String getBtnId() {
        return btnId;
    }

    public void setBtnId(String btnId) {
        this.btnId = btnId;
    }

    /**
     * Looks up the ce01_core.attSetGenerateBtn template and replaces every %sth% in it with the
     * message for fieldMessCode. For example, the template "Generate %sth%" with the field message
     * "Lot No" gives "Generate Lot No". Unlike the report DTOs, this call passes no language code
     * to getMess.
     */
    public String getBtnMess() {
        return CawGlobal.getMess("ce01_core.attSetGenerateBtn").replace("%sth%",
                CawGlobal.getMess(fieldMessCode));
    }

    public long getRuleId() {
        return ruleId;
    }

    public void setRuleId(long ruleId) {
        this.ruleId = ruleId;
    }

    public int getNextSerialNo() {
        return nextSerialNo;
    }

    public void setNextSerialNo(int nextSerialNo) {
        this.nextSerialNo = nextSerialNo;
    }

    public boolean isGenNextSerialNo() {
        return isGenNextSerialNo;
    }

    /**
     * Bean tools see the isGenNextSerialNo field as the property genNextSerialNo.
     */
    public void setGenNextSerialNo(boolean genNextSerialNo) {
        isGenNextSerialNo = genNextSerialNo;
    }
}
