/*
 * Faces event carrying the step a wizard component moved to.
 */
package com.zaldator.ui.component.wizard;

import javax.faces.component.UIComponent;
import javax.faces.event.FacesEvent;
import javax.faces.event.FacesListener;

/**
 * The user moved a wizard to another step.
 */
public class WizardChangeEvent extends FacesEvent {

    private static final long serialVersionUID = 1L;

    private final String visitStep;

    public WizardChangeEvent(UIComponent wizard, String visitStep) {
        super(wizard);
        this.visitStep = visitStep;
    }

    /** The step moved to. */
    public String getVisitStep() {
        return visitStep;
    }

    @Override
    public boolean isAppropriateListener(FacesListener listener) {
        // No listener accepts this event, so the default broadcast calls none, and processListener
        // is never reached through it.
        return false;
    }

    @Override
    public void processListener(FacesListener listener) {
    }
}
