package com.zaldator.ui.component.form.inputnum;

public class InputNum {

    public void setLabel(String arg0) {
        throw new UnsupportedOperationException();
    }
}
