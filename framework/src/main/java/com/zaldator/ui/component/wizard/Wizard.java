package com.zaldator.ui.component.wizard;

import javax.faces.component.UIPanel;

public class Wizard extends UIPanel {

    public void setActiveStep(String arg0) {
        throw new UnsupportedOperationException();
    }
}
