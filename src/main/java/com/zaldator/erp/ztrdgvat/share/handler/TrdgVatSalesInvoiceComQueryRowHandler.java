/*
 * Overrides the four getters of TrdgVatEbiComQueryRowHandler with fixed sales-invoice values: main
 * table ce01_trdg.salesInvoice and maintar, footer ce01_trdg.art and art, the same strings on
 * every call.
 */
package com.zaldator.erp.ztrdgvat.share.handler;

public class TrdgVatSalesInvoiceComQueryRowHandler extends TrdgVatEbiComQueryRowHandler {
    @Override
    public String getMainTableMess() {
        return "ce01_trdg.salesInvoice";
    }

    @Override
    public String getMainFooterMess() {
        return "ce01_trdg.art";
    }

    @Override
    public String getMainTableName() {
        return "maintar";
    }

    @Override
    public String getMainFooterName() {
        return "art";
    }
}
