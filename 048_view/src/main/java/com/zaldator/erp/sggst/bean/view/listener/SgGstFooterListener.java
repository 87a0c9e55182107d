package com.zaldator.erp.sggst.bean.view.listener;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.component.edittable.EditTableModel;

public class SgGstFooterListener {

    public ViewController controller;

    public void afterRead(ModuleAction arg0) {
        throw new UnsupportedOperationException();
    }

    public Object getMTName() {
        throw new UnsupportedOperationException();
    }

    public void controllerInitialized(ViewController arg0) {
        throw new UnsupportedOperationException();
    }

    public void afterRefresh(ModuleAction arg0) {
        throw new UnsupportedOperationException();
    }

    public SqlTable getMainData() {
        throw new UnsupportedOperationException();
    }

    public void valueChange(ValueChangeEvent arg0) {
        throw new UnsupportedOperationException();
    }

    public SqlTable getMainFooter() {
        throw new UnsupportedOperationException();
    }

    public void prepareData(ModuleAction arg0) {
        throw new UnsupportedOperationException();
    }

    public long getBeId() {
        throw new UnsupportedOperationException();
    }

    public String getFTName() {
        throw new UnsupportedOperationException();
    }

    public void footerDefault(String arg0, int arg1) {
        throw new UnsupportedOperationException();
    }

    public SqlEntity getEntity() {
        throw new UnsupportedOperationException();
    }

    public EditTableModel getTableModel(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void afterCreated(ModuleAction arg0) {
        throw new UnsupportedOperationException();
    }
}
