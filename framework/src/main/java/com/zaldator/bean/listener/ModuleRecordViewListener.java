package com.zaldator.bean.listener;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;

public class ModuleRecordViewListener {

    public ModuleController controller;

    public void afterRead(ModuleAction arg0) {
        throw new UnsupportedOperationException();
    }

    public void controllerInitialized(ViewController arg0) {
        throw new UnsupportedOperationException();
    }

    public boolean beforeAction(ModuleAction arg0) {
        throw new UnsupportedOperationException();
    }

    public void afterRefresh(ModuleAction arg0) {
        throw new UnsupportedOperationException();
    }

    public void dialogCallback(ViewActionEvent arg0) {
        throw new UnsupportedOperationException();
    }

    public void lookupParameter(LookupDecorateEvent arg0) {
        throw new UnsupportedOperationException();
    }

    public void beforeSave(ModuleAction arg0) {
        throw new UnsupportedOperationException();
    }

    protected void initialized() {
        throw new UnsupportedOperationException();
    }

    public void valueChange(ValueChangeEvent arg0) {
        throw new UnsupportedOperationException();
    }

    public SqlEntity getEntity() {
        throw new UnsupportedOperationException();
    }

    public ModuleController getController() {
        throw new UnsupportedOperationException();
    }

    public boolean validateValue(ValidateEvent arg0) {
        throw new UnsupportedOperationException();
    }

    public void beforeSaveTemplate(ModuleAction arg0) {
        throw new UnsupportedOperationException();
    }

    public void lookupData(LookupDecorateEvent arg0) {
        throw new UnsupportedOperationException();
    }

    public void afterCreated(ModuleAction arg0) {
        throw new UnsupportedOperationException();
    }

    public void beforeSaveDraft(ModuleAction arg0) {
        throw new UnsupportedOperationException();
    }

    public void actionPerformed(ViewActionEvent arg0) {
        throw new UnsupportedOperationException();
    }

    public void afterSaved(ModuleAction arg0) {
        throw new UnsupportedOperationException();
    }
}
