package com.zaldator.web;

import javax.faces.component.UIComponent;
import javax.faces.event.ValueChangeEvent;

public class CawValueChangeEvent extends ValueChangeEvent {

    public CawValueChangeEvent(UIComponent arg0, Object arg1, Object arg2) {
        super(arg0, arg1, arg2);
    }
}
