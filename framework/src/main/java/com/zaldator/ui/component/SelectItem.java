package com.zaldator.ui.component;

/**
 * An option of a choice that may be disabled.
 */
public class SelectItem extends OptionItem {

    private static final long serialVersionUID = 1L;

    private boolean disabled;

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }
}
