/*
 * Gives TrdgVatEbiComReportQueryRowHandler the same four sales-quotation values as the query-row
 * variant: ce01_trdg.salesQu and mainqu for the main table, ce01_trdg.qut and qut for the footer.
 */
package com.zaldator.erp.ztrdgvat.share.handler;

public class TrdgVatSalesQuotationComReportQueryRowHandler extends TrdgVatEbiComReportQueryRowHandler {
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
