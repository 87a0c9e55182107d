package com.zaldator.web;

import javax.faces.component.UIComponent;

/**
 * A value about to be taken from a component, which the view may refuse.
 */
public class ValidateEvent {

    private final UIComponent component;
    private final Object newValue;

    public ValidateEvent(UIComponent component, Object newValue) {
        this.component = component;
        this.newValue = newValue;
    }

    public UIComponent getComponent() {
        return component;
    }

    public Object getNewValue() {
        return newValue;
    }
}
