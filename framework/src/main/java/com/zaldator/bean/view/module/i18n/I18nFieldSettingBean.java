package com.zaldator.bean.view.module.i18n;

import com.zaldator.core.share.data.SqlTable;

import java.util.List;

public class I18nFieldSettingBean {

    public List getEnabledColumns() {
        throw new UnsupportedOperationException();
    }

    public SqlTable getShowTable() {
        throw new UnsupportedOperationException();
    }
}
