package com.zaldator.web;

import javax.faces.component.UIComponent;

public class ViewActionEvent {

    public Object getSource() {
        throw new UnsupportedOperationException();
    }

    public UIComponent getComponent() {
        throw new UnsupportedOperationException();
    }

    public String getActionCommand() {
        throw new UnsupportedOperationException();
    }
}
