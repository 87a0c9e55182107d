package com.zaldator.erp.ac.share.meta.voucherOption;

import java.io.Serializable;

/**
 * One optionMapping of a module's voucher options: the option (a VoucherOptionField's value) and
 * the field of the module that carries it.
 */
public class VoucherOptionItem implements Serializable {

    private static final long serialVersionUID = 1L;
    String optionValue = "";
    String optionField = "";

    public String getOptionValue() {
        return optionValue;
    }

    public void setOptionValue(String optionValue) {
        this.optionValue = optionValue;
    }

    public String getOptionField() {
        return optionField;
    }

    public void setOptionField(String optionField) {
        this.optionField = optionField;
    }
}
