package com.zaldator.rnbase.bean.view;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;

public class RnbasePortalBean {

    public void afterRead(ModuleAction arg0) {
        throw new UnsupportedOperationException();
    }

    public void setPortalType(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void footerDefault(String arg0, int arg1) {
        throw new UnsupportedOperationException();
    }

    public SqlEntity getEntity() {
        throw new UnsupportedOperationException();
    }

    public boolean validateValue(ValidateEvent arg0) {
        throw new UnsupportedOperationException();
    }

    public void dialogCallback(ViewActionEvent arg0) {
        throw new UnsupportedOperationException();
    }

    public void afterCreated(ModuleAction arg0) {
        throw new UnsupportedOperationException();
    }

    public void lookupParameter(LookupDecorateEvent arg0) {
        throw new UnsupportedOperationException();
    }

    protected void initialized() {
        throw new UnsupportedOperationException();
    }

    public void valueChange(ValueChangeEvent arg0) {
        throw new UnsupportedOperationException();
    }

    public void setAppName(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void actionPerformed(ViewActionEvent arg0) {
        throw new UnsupportedOperationException();
    }
}
