package com.zaldator.core.share.localinterface.general;

import com.zaldator.core.share.dto.VersionType;

public class UpdateVersionSettingLocal {

    public VersionType getModuleSetting(long arg0, String arg1) {
        throw new UnsupportedOperationException();
    }
}
