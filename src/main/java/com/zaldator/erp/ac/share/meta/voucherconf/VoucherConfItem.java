/*
 * Serializable record of one voucher type's configuration, held as strings, an int order and
 * boolean flags and reached only through getters and setters. VoucherConf keys its map by type and
 * copies every property into an itemTable row under a column of the same name. The string fields
 * start as null and the flags as false until they are set, unlike VoucherOptionField, which
 * defaults its strings to empty.
 */
package com.zaldator.erp.ac.share.meta.voucherconf;

import java.io.Serializable;

public class VoucherConfItem implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized instances readable after recompiling, as long as
     * field changes stay compatible.
     */
    private static final long serialVersionUID = -8411261290753585787L;

    /**
     * Key for VoucherConf.addItem, so two items sharing a type replace each other there; also
     * copied into the type column.
     */
    String type;

    String headerTableName;

    String footerTableName;
    String footerTableJoinCon;

    /**
     * A plain int, so it defaults to 0 when never set; appendItemTable boxes it into the Integer
     * order column.
     */
    int order;

    String curField;

    String rateField;

    String accTable;
    String accField;
    String accDescField;
    String accJoinCon;

    String amtField;
    String domAmtField;
    String dateField;

    /**
     * Its accessors are getC_d and setC_d, and VoucherConf copies the value into the c_d column.
     */
    String c_d;

    /**
     * Each is stored as a single string; appendItemTable copies them unchanged into same-named
     * String columns, and nothing here splits or checks them.
     */
    String aiFields;
    String otherFields;
    String otherFieldsList;

    String otherTables;
    String otherTablesJoinCon;

    /**
     * Every flag below defaults to false; appendItemTable writes them to Boolean columns named
     * needFooter, needAccTable, needOtherTables, postZero, enable and isAdj.
     */
    String app;
    boolean needFooter;
    boolean needAccTable;
    boolean needOtherTables;
    boolean postZero;
    boolean enable;
    /**
     * The field is named isAdj, but its accessors isAdj and setAdj follow the boolean bean pattern
     * for a property named adj.
     */
    boolean isAdj;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getHeaderTableName() {
        return headerTableName;
    }

    public void setHeaderTableName(String headerTableName) {
        this.headerTableName = headerTableName;
    }

    public String getFooterTableName() {
        return footerTableName;
    }

    public void setFooterTableName(String footerTableName) {
        this.footerTableName = footerTableName;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getCurField() {
        return curField;
    }

    public void setCurField(String curField) {
        this.curField = curField;
    }

    public String getRateField() {
        return rateField;
    }

    public void setRateField(String rateField) {
        this.rateField = rateField;
    }

    public String getAccTable() {
        return accTable;
    }

    public void setAccTable(String accTable) {
        this.accTable = accTable;
    }

    public String getAccField() {
        return accField;
    }

    public void setAccField(String accField) {
        this.accField = accField;
    }

    public String getAccDescField() {
        return accDescField;
    }

    public void setAccDescField(String accDescField) {
        this.accDescField = accDescField;
    }

    public String getAccJoinCon() {
        return accJoinCon;
    }

    public void setAccJoinCon(String accJoinCon) {
        this.accJoinCon = accJoinCon;
    }

    public String getAmtField() {
        return amtField;
    }

    public void setAmtField(String amtField) {
        this.amtField = amtField;
    }

    public String getDomAmtField() {
        return domAmtField;
    }

    public void setDomAmtField(String domAmtField) {
        this.domAmtField = domAmtField;
    }

    public String getDateField() {
        return dateField;
    }

    public void setDateField(String dateField) {
        this.dateField = dateField;
    }

    public String getC_d() {
        return c_d;
    }

    public void setC_d(String c_d) {
        this.c_d = c_d;
    }

    public String getOtherFields() {
        return otherFields;
    }

    public void setOtherFields(String otherFields) {
        this.otherFields = otherFields;
    }

    public String getOtherFieldsList() {
        return otherFieldsList;
    }

    public void setOtherFieldsList(String otherFieldsList) {
        this.otherFieldsList = otherFieldsList;
    }

    public String getOtherTables() {
        return otherTables;
    }

    public void setOtherTables(String otherTables) {
        this.otherTables = otherTables;
    }

    public String getOtherTablesJoinCon() {
        return otherTablesJoinCon;
    }

    public void setOtherTablesJoinCon(String otherTablesJoinCon) {
        this.otherTablesJoinCon = otherTablesJoinCon;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public boolean isNeedFooter() {
        return needFooter;
    }

    public void setNeedFooter(boolean needFooter) {
        this.needFooter = needFooter;
    }

    public boolean isPostZero() {
        return postZero;
    }

    public void setPostZero(boolean postZero) {
        this.postZero = postZero;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isNeedAccTable() {
        return needAccTable;
    }

    public void setNeedAccTable(boolean needAccTable) {
        this.needAccTable = needAccTable;
    }

    public boolean isNeedOtherTables() {
        return needOtherTables;
    }

    public void setNeedOtherTables(boolean needOtherTables) {
        this.needOtherTables = needOtherTables;
    }

    public String getAiFields() {
        return aiFields;
    }

    public void setAiFields(String aiFields) {
        this.aiFields = aiFields;
    }

    public String getFooterTableJoinCon() {
        return footerTableJoinCon;
    }

    public void setFooterTableJoinCon(String footerTableJoinCon) {
        this.footerTableJoinCon = footerTableJoinCon;
    }

    public boolean isAdj() {
        return isAdj;
    }

    /**
     * Sets the flag that VoucherConf reads back through isAdj() and stores under its isAdj column;
     * tools that derive property names from accessors see this property as adj.
     */
    public void setAdj(boolean isAdj) {
        this.isAdj = isAdj;
    }
}
