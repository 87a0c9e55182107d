/*
 * Overrides the four getters of TrdgVatEbiComQueryRowHandler with fixed sales-order values: main
 * table ce01_trdg.salesOrder and mainso, footer ce01_trdg.sot and sot, the same strings on every
 * call.
 */
package com.zaldator.erp.ztrdgvat.share.handler;

public class TrdgVatSalesOrderComQueryRowHandler extends TrdgVatEbiComQueryRowHandler {
    @Override
    public String getMainTableMess() {
        return "ce01_trdg.salesOrder";
    }

    @Override
    public String getMainFooterMess() {
        return "ce01_trdg.sot";
    }

    @Override
    public String getMainTableName() {
        return "mainso";
    }

    @Override
    public String getMainFooterName() {
        return "sot";
    }
}
