/*
 * Gives TrdgVatEbiComReportQueryRowHandler the same four sales-order values as the query-row
 * variant: ce01_trdg.salesOrder and mainso for the main table, ce01_trdg.sot and sot for the
 * footer.
 */
package com.zaldator.erp.ztrdgvat.share.handler;

public class TrdgVatSalesOrderComReportQueryRowHandler extends TrdgVatEbiComReportQueryRowHandler {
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
