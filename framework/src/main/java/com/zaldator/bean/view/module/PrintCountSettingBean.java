package com.zaldator.bean.view.module;

import com.zaldator.core.share.data.SqlTable;

public class PrintCountSettingBean {

    public long getBeId() {
        throw new UnsupportedOperationException();
    }

    public SqlTable getTable() {
        throw new UnsupportedOperationException();
    }

    public SqlTable getLastTable() {
        throw new UnsupportedOperationException();
    }
}
