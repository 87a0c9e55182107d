/*
 * Binds the footer-level report handler to goods receipt notes, so tax lookups join header table
 * mainan with footer table ant and labels use the GRN and ant keys.
 */
package com.zaldator.erp.ztrdgvat.share.handler;

public class TrdgVatGoodsReceiptNoteComReportQueryRowHandler extends TrdgVatEbiComReportQueryRowHandler {
    @Override
    public String getMainTableMess() {
        return "ce01_trdg.GRN";
    }

    @Override
    public String getMainFooterMess() {
        return "ce01_trdg.ant";
    }

    @Override
    public String getMainTableName(){
        return "mainan";
    }

    @Override
    public String getMainFooterName(){
        return "ant";
    }
}
