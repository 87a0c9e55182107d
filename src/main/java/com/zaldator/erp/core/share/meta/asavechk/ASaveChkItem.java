/*
 * Holds one save-check rule as a serializable bean. It carries the names of a checked table and
 * its key, code and field columns, matching names for a referenced table, message texts, an extra
 * condition, an expired flag and an ordering number. Only getKey combines fields; every other
 * method gets or sets a single field. The key built from chkCond, chkTable, refTable and refField
 * is what ASaveChk uses to file items and to replace one item with another.
 */
package com.zaldator.erp.core.share.meta.asavechk;

import java.io.Serializable;

public class ASaveChkItem implements Serializable {
    private static final long serialVersionUID = 1L;
    private String chkMess;

    private String chkCond;

    private String chkTable;

    private String chkKeyCol;

    private String chkCodeCol;

    private String chkField;

    private String chkAlias;

    private String chkMain;

    private String refType;

    private String refTable;

    private String refKeyCol;

    private String refCodeCol;

    private String refField;

    private String refAlias;

    private String refMain;

    private String errorMess;

    private String refMess;

    private String addCond;

    /**
     * Like chkOrder below, this starts at its Java default (false here, 0 for chkOrder) until its
     * setter is called.
     */
    private boolean expired;

    private int chkOrder;

    public String getKey() {
        // Joins the four fields with the separator ^0^, so chkCond A, chkTable T1, refTable T2 and
        // refField F give A^0^T1^0^T2^0^F. A null field appears as the text null. Items that
        // differ only in fields outside these four get the same key and replace each other in
        // ASaveChk.
        return chkCond + "^0^" + chkTable + "^0^" + refTable + "^0^" + refField;
    }

    public String getChkMess() {
        return chkMess;
    }

    public void setChkMess(String chkMess) {
        this.chkMess = chkMess;
    }

    public String getChkCond() {
        return chkCond;
    }

    public void setChkCond(String chkCond) {
        // chkCond is part of getKey, so set it, together with chkTable, refTable and refField,
        // before the item is passed to ASaveChk.addItem; a later change does not move the map
        // entry.
        this.chkCond = chkCond;
    }

    public String getChkTable() {
        return chkTable;
    }

    public void setChkTable(String chkTable) {
        this.chkTable = chkTable;
    }

    public String getChkKeyCol() {
        return chkKeyCol;
    }

    public void setChkKeyCol(String chkKeyCol) {
        this.chkKeyCol = chkKeyCol;
    }

    public String getChkField() {
        return chkField;
    }

    public void setChkField(String chkField) {
        this.chkField = chkField;
    }

    public String getChkCodeCol() {
        return chkCodeCol;
    }

    public void setChkCodeCol(String chkCodeCol) {
        this.chkCodeCol = chkCodeCol;
    }

    public String getChkAlias() {
        return chkAlias;
    }

    public void setChkAlias(String chkAlias) {
        this.chkAlias = chkAlias;
    }

    public String getChkMain() {
        return chkMain;
    }

    public void setChkMain(String chkMain) {
        this.chkMain = chkMain;
    }

    public String getRefType() {
        return refType;
    }

    public void setRefType(String refType) {
        this.refType = refType;
    }

    public String getRefMain() {
        return refMain;
    }

    public void setRefMain(String refMain) {
        this.refMain = refMain;
    }

    public String getRefTable() {
        return refTable;
    }

    public void setRefTable(String refTable) {
        // refTable also feeds getKey, so the same ordering rule as for chkCond applies.
        this.refTable = refTable;
    }

    public String getRefKeyCol() {
        return refKeyCol;
    }

    public void setRefKeyCol(String refKeyCol) {
        this.refKeyCol = refKeyCol;
    }

    public String getRefCodeCol() {
        return refCodeCol;
    }

    public void setRefCodeCol(String refCodeCol) {
        this.refCodeCol = refCodeCol;
    }

    public String getRefField() {
        return refField;
    }

    public void setRefField(String refField) {
        // refField is the last segment of getKey and follows the same rule: set it before the item
        // is added.
        this.refField = refField;
    }

    public String getRefAlias() {
        return refAlias;
    }

    public void setRefAlias(String refAlias) {
        this.refAlias = refAlias;
    }

    public String getErrorMess() {
        return errorMess;
    }

    public void setErrorMess(String errorMess) {
        this.errorMess = errorMess;
    }

    public String getRefMess() {
        return refMess;
    }

    public void setRefMess(String refMess) {
        this.refMess = refMess;
    }

    public boolean isExpired() {
        return expired;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public int getChkOrder() {
        return chkOrder;
    }

    public void setChkOrder(int chkOrder) {
        this.chkOrder = chkOrder;
    }

    public String getAddCond() {
        return addCond;
    }

    public void setAddCond(String addCond) {
        this.addCond = addCond;
    }
}
