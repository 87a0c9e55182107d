package com.zaldator.core.share.lib;

import com.zaldator.core.share.dto.ge.AccessControl;
import com.zaldator.core.share.dto.ge.AccessRightDto;
import com.zaldator.core.share.entity.SqlEntity;

public class AccessLib {

    public static void resetAccessValue(SqlEntity arg0, AccessRightDto arg1) {
        throw new UnsupportedOperationException();
    }

    public static AccessControl getAccessControl(String arg0) {
        throw new UnsupportedOperationException();
    }
}
