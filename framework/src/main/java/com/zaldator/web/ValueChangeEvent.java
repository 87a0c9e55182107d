package com.zaldator.web;

import com.zaldator.web.component.edittable.EditTable;

import java.io.Serializable;

import javax.faces.component.UIComponent;

/**
 * A value that the user changed on a view, once it is in the model. For an edit table the cell is
 * the table's current cell.
 */
public class ValueChangeEvent {

    private final javax.faces.event.ValueChangeEvent rootEvent;

    public ValueChangeEvent(javax.faces.event.ValueChangeEvent rootEvent) {
        this.rootEvent = rootEvent;
    }

    public javax.faces.event.ValueChangeEvent getRootEvent() {
        return rootEvent;
    }

    public UIComponent getComponent() {
        return rootEvent.getComponent();
    }

    public Serializable getOldValue() {
        Object oldValue = rootEvent.getOldValue();
        return oldValue instanceof Serializable ? (Serializable) oldValue : null;
    }

    public Object getNewValue() {
        return rootEvent.getNewValue();
    }

    /**
     * The command of an edit table's change (set when a cell changed), else the component's
     * "actionCommand" attribute.
     */
    public String getActionCommand() {
        UIComponent component = getComponent();
        if (component instanceof EditTable) {
            return ((EditTable) component).getActionCommand();
        }
        Object command = component == null ? null : component.getAttributes().get("actionCommand");
        return command == null ? null : command.toString();
    }
}
