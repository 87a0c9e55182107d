package com.zaldator.erp.ztrdgvat.ejb.checker.bsrule;

import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleChkResult;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleCond;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleItem;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleParam;
import com.zaldator.erp.trdg.ejb.checker.bsrule.UnderPriceChecker;
import com.zaldator.erp.vat.share.util.VatUtil;

import java.util.List;

/**
 * Runs the inherited under-price check against the pre-tax unit price and pre-tax amount instead
 * of the tax-inclusive fields, on a business entity that uses VAT (only there are they filled).
 */
public class VatUnderPriceChecker extends UnderPriceChecker {

    private boolean vatEnabled;

    @Override
    public BsRuleChkResult underPrice(BsRuleItem item, List<BsRuleParam> paramList, List<BsRuleCond> condList, SqlEntity entity, double tolerance) {
        vatEnabled = VatUtil.isVatEnabled(entity.getMainData().getLong(1, "beId"));
        return super.underPrice(item, paramList, condList, entity, tolerance);
    }

    @Override
    public String getUpField() {
        return vatEnabled ? "preTaxUp" : super.getUpField();
    }

    @Override
    public String getAmtField() {
        return vatEnabled ? "preTaxAmt" : super.getAmtField();
    }
}
