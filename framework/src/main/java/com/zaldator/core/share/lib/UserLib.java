package com.zaldator.core.share.lib;

import com.zaldator.core.share.dto.UserRightInfo;
import com.zaldator.core.share.dto.UserSettingDto;

public class UserLib {

    public static UserRightInfo getRight(long uid) {
        throw new UnsupportedOperationException();
    }

    public static UserSettingDto getSetting(Long uid) {
        throw new UnsupportedOperationException();
    }
}
