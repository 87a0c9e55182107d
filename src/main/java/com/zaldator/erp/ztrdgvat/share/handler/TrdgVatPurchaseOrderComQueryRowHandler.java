/*
 * Overrides the four getters of TrdgVatEbiComQueryRowHandler with fixed purchase-order values:
 * main table ce01_trdg.purchaseOrder and mainpo, footer ce01_trdg.pot and pot, the same strings on
 * every call.
 */
package com.zaldator.erp.ztrdgvat.share.handler;

public class TrdgVatPurchaseOrderComQueryRowHandler extends TrdgVatEbiComQueryRowHandler {

    @Override
    public String getMainTableMess() {
        return "ce01_trdg.purchaseOrder";
    }

    @Override
    public String getMainFooterMess() {
        return "ce01_trdg.pot";
    }

    @Override
    public String getMainTableName() {
        return "mainpo";
    }

    @Override
    public String getMainFooterName() {
        return "pot";
    }
}
