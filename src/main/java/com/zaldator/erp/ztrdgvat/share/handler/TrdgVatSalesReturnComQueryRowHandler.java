/*
 * Overrides the four getters of TrdgVatEbiComQueryRowHandler with fixed sales-return values: main
 * table ce01_trdg.salesReturn and mainsret, footer ce01_trdg.srett and srett, the same strings on
 * every call.
 */
package com.zaldator.erp.ztrdgvat.share.handler;

public class TrdgVatSalesReturnComQueryRowHandler extends TrdgVatEbiComQueryRowHandler {
    @Override
    public String getMainTableMess() {
        return "ce01_trdg.salesReturn";
    }

    @Override
    public String getMainFooterMess() {
        return "ce01_trdg.srett";
    }

    @Override
    public String getMainTableName() {
        return "mainsret";
    }

    @Override
    public String getMainFooterName() {
        return "srett";
    }
}
