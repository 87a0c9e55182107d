package com.zaldator.erp.ztrdgvat.ejb.checker.bsrule;

import com.zaldator.erp.trdg.ejb.checker.bsrule.UnderPriceChecker;

/**
 * Runs the inherited under-price check against the pre-tax unit price and pre-tax amount instead
 * of the tax-inclusive fields.
 */
public class VatUnderPriceChecker extends UnderPriceChecker {


    @Override
    public String getUpField() {
        return "preTaxUp";
    }

    @Override
    public String getAmtField() {
        return "preTaxAmt";
    }
}
