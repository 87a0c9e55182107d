package com.zaldator.bean;

import com.zaldator.core.share.entity.SqlEntity;

import java.io.Serializable;

public class CawBeanUtil {

    public static void addActionParamKey(String arg0, Serializable arg1) {
        throw new UnsupportedOperationException();
    }

    public static SqlEntity getModuleEntity() {
        throw new UnsupportedOperationException();
    }
}
