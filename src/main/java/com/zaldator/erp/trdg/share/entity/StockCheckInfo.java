/*
 * Pairs a check item name with a CheckMsg as one serializable value.
 */
package com.zaldator.erp.trdg.share.entity;

import com.zaldator.core.share.message.CheckMsg;

import java.io.Serializable;

public class StockCheckInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Both fields are package-private, so classes in this package can read and write them without
     * going through the accessors.
     */
    String chkItem;
    CheckMsg msg;

    public String getChkItem() {
        return chkItem;
    }

    public void setChkItem(String chkItem) {
        this.chkItem = chkItem;
    }

    public CheckMsg getMsg() {
        return msg;
    }

    public void setMsg(CheckMsg msg) {
        this.msg = msg;
    }
}
