/*
 * Overrides the four getters of TrdgVatEbiComQueryRowHandler with fixed purchase-quotation values:
 * main table ce01_trdg.purchaseQuotation and mainvqu, footer ce01_trdg.vqut and vqut, the same
 * strings on every call.
 */
package com.zaldator.erp.ztrdgvat.share.handler;

public class TrdgVatPurchaseQuotationComQueryRowHandler extends TrdgVatEbiComQueryRowHandler {
    @Override
    public String getMainTableMess() {
        return "ce01_trdg.purchaseQuotation";
    }

    @Override
    public String getMainFooterMess() {
        return "ce01_trdg.vqut";
    }

    @Override
    public String getMainTableName() {
        return "mainvqu";
    }

    @Override
    public String getMainFooterName() {
        return "vqut";
    }
}
