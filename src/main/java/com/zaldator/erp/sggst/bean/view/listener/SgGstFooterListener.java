package com.zaldator.erp.sggst.bean.view.listener;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.erp.core.bean.listener.MacModuleRecordViewListener;
import com.zaldator.erp.vat.share.util.VatUtil;

/**
 * Common base of the GST listeners of the voucher screens whose footer rows carry a tax code
 * (journal, receipts and payments, registers, expenses, fixed assets). After a record is created,
 * read or refreshed it runs prepareData, which subclasses extend.
 */
public class SgGstFooterListener extends MacModuleRecordViewListener {

    @Override
    public void afterCreated(ModuleAction action) {
        prepareData(action);
    }

    /**
     * Only a read that reported success prepares the data; a missing status counts as failure.
     */
    @Override
    public void afterRead(ModuleAction action) {
        if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
            prepareData(action);
        }
    }

    @Override
    public void afterRefresh(ModuleAction action) {
        prepareData(action);
    }

    /**
     * Sets the view variables that show the VAT and tax code columns, from the business entity's
     * settings.
     */
    public void prepareData(ModuleAction action) {
        setVariable("vatEnabled", VatUtil.isVatEnabled(getBeId()));
        setVariable("requireTaxCode", VatUtil.isRequireTaxCode(getBeId()));
    }
}
