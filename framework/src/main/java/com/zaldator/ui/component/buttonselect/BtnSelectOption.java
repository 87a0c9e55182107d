package com.zaldator.ui.component.buttonselect;

public class BtnSelectOption {

    public Object getValue() {
        throw new UnsupportedOperationException();
    }
}
