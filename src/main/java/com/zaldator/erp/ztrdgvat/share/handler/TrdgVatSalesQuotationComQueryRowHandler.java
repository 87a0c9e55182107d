/*
 * Overrides the four getters of TrdgVatEbiComQueryRowHandler with fixed sales-quotation values:
 * main table ce01_trdg.salesQu and mainqu, footer ce01_trdg.qut and qut, the same strings on every
 * call.
 */
package com.zaldator.erp.ztrdgvat.share.handler;

public class TrdgVatSalesQuotationComQueryRowHandler extends TrdgVatEbiComQueryRowHandler {
    @Override
    public String getMainTableMess() {
        return "ce01_trdg.salesQu";
    }

    @Override
    public String getMainFooterMess() {
        return "ce01_trdg.qut";
    }

    @Override
    public String getMainTableName() {
        return "mainqu";
    }

    @Override
    public String getMainFooterName() {
        return "qut";
    }
}
