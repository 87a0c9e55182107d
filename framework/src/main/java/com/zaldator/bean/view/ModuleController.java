package com.zaldator.bean.view;

import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.meta.navmenu.MenuItemConfig;

import javax.faces.event.FacesEvent;

public class ModuleController extends ViewController {

    public void setEntity(SqlEntity arg0) {
        throw new UnsupportedOperationException();
    }

    public void runModuleAction(ModuleAction arg0) {
        throw new UnsupportedOperationException();
    }

    public MenuItemConfig getModuleInfo() {
        throw new UnsupportedOperationException();
    }

    public long getBeId() {
        throw new UnsupportedOperationException();
    }

    public long getId() {
        throw new UnsupportedOperationException();
    }

    public SqlEntity getEntity() {
        throw new UnsupportedOperationException();
    }

    public void triggerChangeEvent(FacesEvent arg0) {
        throw new UnsupportedOperationException();
    }

    public void setId(long arg0) {
        throw new UnsupportedOperationException();
    }

    public void readRecord(long arg0) {
        throw new UnsupportedOperationException();
    }

    public String getModule() {
        throw new UnsupportedOperationException();
    }

    public void createRecord() {
        throw new UnsupportedOperationException();
    }

    public void setBeId(long arg0) {
        throw new UnsupportedOperationException();
    }

    public String getMenuCode() {
        throw new UnsupportedOperationException();
    }
}
