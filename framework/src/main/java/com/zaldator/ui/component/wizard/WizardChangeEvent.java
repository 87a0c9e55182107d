package com.zaldator.ui.component.wizard;

public class WizardChangeEvent {

    public String getVisitStep() {
        throw new UnsupportedOperationException();
    }
}
