/*
 * Gives TrdgVatEbiComReportQueryRowHandler the same four sales-invoice values as the query-row
 * variant: ce01_trdg.salesInvoice and maintar for the main table, ce01_trdg.art and art for the
 * footer.
 */
package com.zaldator.erp.ztrdgvat.share.handler;

public class TrdgVatSalesInvoiceComReportQueryRowHandler extends TrdgVatEbiComReportQueryRowHandler {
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
