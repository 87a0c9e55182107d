/*
 * Serializable holder of one button-select option's value, which may be any object.
 */
package com.zaldator.ui.component.buttonselect;

import java.io.Serializable;

/**
 * An option of a button select.
 */
public class BtnSelectOption implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Stays null until setValue is called; BtnSelectItem adds display data around it.
     */
    private Object value;

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
