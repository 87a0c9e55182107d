package com.zaldator.web;

import java.io.Serializable;

import javax.faces.component.UIComponent;

public class ValueChangeEvent {

    public Serializable getOldValue() {
        throw new UnsupportedOperationException();
    }

    public javax.faces.event.ValueChangeEvent getRootEvent() {
        throw new UnsupportedOperationException();
    }

    public Object getNewValue() {
        throw new UnsupportedOperationException();
    }

    public UIComponent getComponent() {
        throw new UnsupportedOperationException();
    }

    public String getActionCommand() {
        throw new UnsupportedOperationException();
    }
}
