/*
 * Gives TrdgVatEbiComReportQueryRowHandler the same four purchase-return values as the query-row
 * variant: ce01_trdg.purchaseReturn and mainpret for the main table, ce01_trdg.prett and prett for
 * the footer.
 */
package com.zaldator.erp.ztrdgvat.share.handler;

public class TrdgVatPurchaseReturnComReportQueryRowHandler extends TrdgVatEbiComReportQueryRowHandler {
    @Override
    public String getMainTableMess() {
        return "ce01_trdg.purchaseReturn";
    }

    @Override
    public String getMainFooterMess() {
        return "ce01_trdg.prett";
    }

    @Override
    public String getMainTableName() {
        return "mainpret";
    }

    @Override
    public String getMainFooterName() {
        return "prett";
    }
}
