/*
 * Binds the shared tax-column handler to delivery notes: deliveryNote and dnt message keys label
 * the columns, and maindn and dnt name the header and footer tables.
 */
package com.zaldator.erp.ztrdgvat.share.handler;

public class TrdgVatDeliveryNoteComQueryRowHandler extends TrdgVatEbiComQueryRowHandler {

    @Override
    public String getMainTableMess() {
        return "ce01_trdg.deliveryNote";
    }

    @Override
    public String getMainFooterMess() {
        return "ce01_trdg.dnt";
    }

    @Override
    public String getMainTableName(){
        return "maindn";
    }

    @Override
    public String getMainFooterName(){
        return "dnt";
    }
}
