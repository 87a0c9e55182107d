package com.zaldator.core.share.localinterface.general;

import com.zaldator.core.share.entity.SqlEntity;

public class ApvSettingLocal {

    public SqlEntity getApvSetting(String arg0) {
        throw new UnsupportedOperationException();
    }
}
