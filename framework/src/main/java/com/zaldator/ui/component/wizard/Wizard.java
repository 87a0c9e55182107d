package com.zaldator.ui.component.wizard;

import javax.faces.component.UIPanel;

/**
 * Steps shown one at a time; the active step is the "activeStep" attribute.
 */
public class Wizard extends UIPanel {

    public String getActiveStep() {
        Object step = getAttributes().get("activeStep");
        return step == null ? null : step.toString();
    }

    public void setActiveStep(String step) {
        getAttributes().put("activeStep", step);
    }
}
