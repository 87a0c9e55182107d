/*
 * Subclasses the standard JSF value change event without adding state.
 */
package com.zaldator.web;

import javax.faces.component.UIComponent;
import javax.faces.event.ValueChangeEvent;

public class CawValueChangeEvent extends ValueChangeEvent {

    public CawValueChangeEvent(UIComponent component, Object oldValue, Object newValue) {
        super(component, oldValue, newValue);
    }
}
