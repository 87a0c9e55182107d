/*
 * Gives TrdgVatEbiComReportQueryRowHandler the same four purchase-quotation values as the
 * query-row variant: ce01_trdg.purchaseQuotation and mainvqu for the main table, ce01_trdg.vqut
 * and vqut for the footer.
 */
package com.zaldator.erp.ztrdgvat.share.handler;

public class TrdgVatPurchaseQuotationComReportQueryRowHandler extends TrdgVatEbiComReportQueryRowHandler {
    @Override
    public String getMainTableMess() {
        return "ce01_trdg.purchaseQuotation";
    }

    @Override
    public String getMainFooterMess() {
        return "ce01_trdg.vqut";
    }

    @Override
    public String getMainTableName() {
        return "mainvqu";
    }

    @Override
    public String getMainFooterName() {
        return "vqut";
    }
}
