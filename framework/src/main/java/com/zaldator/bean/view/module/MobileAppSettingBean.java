package com.zaldator.bean.view.module;

import com.zaldator.core.share.data.SqlTable;

public class MobileAppSettingBean {

    public void saveMobileSetting(SqlTable arg0, String arg1) {
        throw new UnsupportedOperationException();
    }
}
