package com.zaldator.web;

import java.io.Serializable;

import javax.faces.component.UIComponent;

/**
 * A command of a view: a button, an action of an edit table, or a closed dialog (whose source is
 * the CawDialog).
 */
public class ViewActionEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    private final transient Object source;
    private final transient UIComponent component;
    private final String actionCommand;

    public ViewActionEvent(Object source, UIComponent component, String actionCommand) {
        this.source = source;
        this.component = component;
        this.actionCommand = actionCommand;
    }

    public Object getSource() {
        return source;
    }

    public UIComponent getComponent() {
        return component;
    }

    public String getActionCommand() {
        return actionCommand;
    }
}
