package com.zaldator.ui.component.wizard;

public class Wizard {

    public void setActiveStep(String arg0) {
        throw new UnsupportedOperationException();
    }
}
