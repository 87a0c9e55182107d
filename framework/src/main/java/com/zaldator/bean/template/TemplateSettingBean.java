package com.zaldator.bean.template;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;

public class TemplateSettingBean {

    public Object controller;

    public void afterRead(ModuleAction arg0) {
        throw new UnsupportedOperationException();
    }

    public void afterCreated(ModuleAction arg0) {
        throw new UnsupportedOperationException();
    }

    public SqlTable getMainData() {
        throw new UnsupportedOperationException();
    }

    public void beforeSave(ModuleAction arg0) {
        throw new UnsupportedOperationException();
    }

    protected void initialized() {
        throw new UnsupportedOperationException();
    }

    public Object getTemplateCode() {
        throw new UnsupportedOperationException();
    }
}
