package com.zaldator.core.share.lib;

import com.zaldator.core.share.dto.UserRightInfo;
import com.zaldator.core.share.dto.UserSettingDto;

public class UserLib {

    public static UserRightInfo getRight(long arg0) {
        throw new UnsupportedOperationException();
    }

    public static UserSettingDto getSetting(Long arg0) {
        throw new UnsupportedOperationException();
    }
}
