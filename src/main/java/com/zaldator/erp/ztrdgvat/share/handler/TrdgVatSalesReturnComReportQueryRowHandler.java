/*
 * Gives TrdgVatEbiComReportQueryRowHandler the same four sales-return values as the query-row
 * variant: ce01_trdg.salesReturn and mainsret for the main table, ce01_trdg.srett and srett for
 * the footer.
 */
package com.zaldator.erp.ztrdgvat.share.handler;

public class TrdgVatSalesReturnComReportQueryRowHandler extends TrdgVatEbiComReportQueryRowHandler {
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
