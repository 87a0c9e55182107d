/*
 * Gives TrdgVatEbiComReportQueryRowHandler the same four purchase-order values as the query-row
 * variant: ce01_trdg.purchaseOrder and mainpo for the main table, ce01_trdg.pot and pot for the
 * footer.
 */
package com.zaldator.erp.ztrdgvat.share.handler;

public class TrdgVatPurchaseOrderComReportQueryRowHandler extends TrdgVatEbiComReportQueryRowHandler {
    @Override
    public String getMainTableMess() {
        return "ce01_trdg.purchaseOrder";
    }

    @Override
    public String getMainFooterMess() {
        return "ce01_trdg.pot";
    }

    @Override
    public String getMainTableName() {
        return "mainpo";
    }

    @Override
    public String getMainFooterName() {
        return "pot";
    }
}
