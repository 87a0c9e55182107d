/*
 * Serializable holder for one voucher option field: an option value, a message and a condition
 * string plus a disabled flag, read and written only through plain getters and setters.
 */
package com.zaldator.erp.ac.share.meta.voucherOption;

import java.io.Serializable;

public class VoucherOptionField implements Serializable {

    private static final long serialVersionUID = -8339940329063648155L;
    /**
     * The strings start empty rather than null and the flag starts false, so a new field reads as
     * enabled with blank text; VoucherOptionLib.isFieldExists matches against optionValue.
     */
    String optionValue = "";
    String optionMess = "";
    String optionCond = "";
    boolean disabled = false;

    public String getOptionValue() {
        return optionValue;
    }

    public void setOptionValue(String optionValue) {
        this.optionValue = optionValue;
    }

    public String getOptionMess() {
        return optionMess;
    }

    public void setOptionMess(String optionMess) {
        this.optionMess = optionMess;
    }

    public String getOptionCond() {
        return optionCond;
    }

    public void setOptionCond(String optionCond) {
        this.optionCond = optionCond;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

}
