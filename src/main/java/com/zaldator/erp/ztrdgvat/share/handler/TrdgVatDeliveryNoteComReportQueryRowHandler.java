/*
 * Binds the footer-level report handler to delivery notes, so tax lookups join header table maindn
 * with footer table dnt and labels use the deliveryNote and dnt keys.
 */
package com.zaldator.erp.ztrdgvat.share.handler;

public class TrdgVatDeliveryNoteComReportQueryRowHandler extends TrdgVatEbiComReportQueryRowHandler {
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
