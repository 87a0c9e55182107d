package com.zaldator.bean.view;

import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.config.DialogObject;

public class ViewBean {

    public ViewController controller;


    public void controllerInitialized(ViewController arg0) {
        throw new UnsupportedOperationException();
    }

    public EditTableModel getTableModel(String arg0) {
        throw new UnsupportedOperationException();
    }

    public boolean validateValue(ValidateEvent arg0) {
        throw new UnsupportedOperationException();
    }

    public void dialogCallback(ViewActionEvent arg0) {
        throw new UnsupportedOperationException();
    }

    public void lookupData(LookupDecorateEvent arg0) {
        throw new UnsupportedOperationException();
    }

    public boolean beforeClose(DialogObject arg0) {
        throw new UnsupportedOperationException();
    }

    public void lookupParameter(LookupDecorateEvent arg0) {
        throw new UnsupportedOperationException();
    }

    public ViewData getViewData() {
        throw new UnsupportedOperationException();
    }

    protected void initialized() {
        throw new UnsupportedOperationException();
    }

    public void valueChange(ValueChangeEvent arg0) {
        throw new UnsupportedOperationException();
    }

    public void actionPerformed(ViewActionEvent arg0) {
        throw new UnsupportedOperationException();
    }
}
