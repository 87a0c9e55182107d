/*
 * Binds the shared tax-column handler to purchase invoices, using header table maintap, footer
 * table apt, and the purchaseInvoice and apt message keys for column labels.
 */
package com.zaldator.erp.ztrdgvat.share.handler;

public class TrdgVatPurchaseInvoiceComQueryRowHandler extends TrdgVatEbiComQueryRowHandler {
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
