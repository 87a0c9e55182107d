/*
 * Binds the shared tax-column handler to goods receipt notes, using header table mainan, footer
 * table ant, and the GRN and ant message keys for column labels.
 */
package com.zaldator.erp.ztrdgvat.share.handler;

public class TrdgVatGoodsReceiptNoteComQueryRowHandler extends TrdgVatEbiComQueryRowHandler {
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
