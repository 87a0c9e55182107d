/*
 * Binds the footer-level report handler to purchase invoices, so tax lookups join header table
 * maintap with footer table apt and labels use the purchaseInvoice and apt keys.
 */
package com.zaldator.erp.ztrdgvat.share.handler;

public class TrdgVatPurchaseInvoiceComReportQueryRowHandler extends TrdgVatEbiComReportQueryRowHandler {
    @Override
    public String getMainTableMess() {
        return "ce01_trdg.purchaseInvoice";
    }

    @Override
    public String getMainFooterMess() {
        return "ce01_trdg.apt";
    }

    @Override
    public String getMainTableName(){
        return "maintap";
    }

    @Override
    public String getMainFooterName(){
        return "apt";
    }
}
