package com.zaldator.core.share.lib;

import com.zaldator.core.share.dto.ge.AccessControl;
import com.zaldator.core.share.dto.ge.AccessRightDto;
import com.zaldator.core.share.entity.SqlEntity;

public class AccessLib {

    public static void resetAccessValue(SqlEntity entity, AccessRightDto rightDto) {
        throw new UnsupportedOperationException();
    }

    public static AccessControl getAccessControl(String moduleType) {
        throw new UnsupportedOperationException();
    }
}
