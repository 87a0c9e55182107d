package com.zaldator.core.share.entity;

public class EntityCalcLib {

    public static boolean isConditionPass(SqlEntity arg0, Object arg1, Object arg2) {
        throw new UnsupportedOperationException();
    }
}
