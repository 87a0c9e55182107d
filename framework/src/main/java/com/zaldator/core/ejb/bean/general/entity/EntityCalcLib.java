package com.zaldator.core.ejb.bean.general.entity;

import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.entity.SqlEntity;

public class EntityCalcLib {

    public static Object getValue(SqlEntity arg0, String arg1, Class<Object> arg2) {
        throw new UnsupportedOperationException();
    }

    public static boolean isConditionPass(SqlEntity arg0, FilterGroupDto arg1) {
        throw new UnsupportedOperationException();
    }
}
