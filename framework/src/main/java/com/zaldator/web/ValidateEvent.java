package com.zaldator.web;

import javax.faces.component.UIComponent;

public class ValidateEvent {

    public Object getNewValue() {
        throw new UnsupportedOperationException();
    }

    public UIComponent getComponent() {
        throw new UnsupportedOperationException();
    }
}
