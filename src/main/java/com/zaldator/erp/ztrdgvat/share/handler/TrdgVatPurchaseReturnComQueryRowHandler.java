/*
 * Overrides the four getters of TrdgVatEbiComQueryRowHandler with fixed purchase-return values:
 * main table ce01_trdg.purchaseReturn and mainpret, footer ce01_trdg.prett and prett, the same
 * strings on every call.
 */
package com.zaldator.erp.ztrdgvat.share.handler;

public class TrdgVatPurchaseReturnComQueryRowHandler extends TrdgVatEbiComQueryRowHandler {
    @Override
    public String getMainTableMess() {
        return "ce01_trdg.purchaseReturn";
    }

    @Override
    public String getMainFooterMess() {
        return "ce01_trdg.prett";
    }

    @Override
    public String getMainTableName() {
        return "mainpret";
    }

    @Override
    public String getMainFooterName() {
        return "prett";
    }
}
