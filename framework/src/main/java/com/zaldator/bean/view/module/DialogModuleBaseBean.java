package com.zaldator.bean.view.module;

import com.zaldator.bean.view.DialogController;
import com.zaldator.bean.view.DialogModuleAction;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;

public class DialogModuleBaseBean {

    public ViewController controller;

    public Object read;

    public Object save;

    public Object create;

    public SqlEntity entity;

    public void deleteRecordAction() {
        throw new UnsupportedOperationException();
    }

    public void lookupParameter(LookupDecorateEvent arg0) {
        throw new UnsupportedOperationException();
    }

    public void initialized() {
        throw new UnsupportedOperationException();
    }

    public void valueChange(ValueChangeEvent arg0) {
        throw new UnsupportedOperationException();
    }

    public void createRecordAction() {
        throw new UnsupportedOperationException();
    }

    public int getId() {
        throw new UnsupportedOperationException();
    }

    public SqlEntity getEntity() {
        throw new UnsupportedOperationException();
    }

    public void setId(long arg0) {
        throw new UnsupportedOperationException();
    }

    public void setMenuCode(String arg0) {
        throw new UnsupportedOperationException();
    }

    public DialogController getController() {
        throw new UnsupportedOperationException();
    }

    public boolean validateValue(ValidateEvent arg0) {
        throw new UnsupportedOperationException();
    }

    public boolean saveRecordAction() {
        throw new UnsupportedOperationException();
    }

    public String getMenuCode() {
        throw new UnsupportedOperationException();
    }

    public void afterAction(DialogModuleAction.DialogActionType arg0) {
        throw new UnsupportedOperationException();
    }

    public void actionPerformed(ViewActionEvent arg0) {
        throw new UnsupportedOperationException();
    }

    public void setModule(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void readRecordAction() {
        throw new UnsupportedOperationException();
    }

    public void beforeAction(DialogModuleAction.DialogActionType arg0) {
        throw new UnsupportedOperationException();
    }
}
