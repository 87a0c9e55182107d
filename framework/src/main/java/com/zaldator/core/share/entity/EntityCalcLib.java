package com.zaldator.core.share.entity;

public class EntityCalcLib {

    public static boolean isConditionPass(SqlEntity entity, Object cond, Object footerCond) {
        throw new UnsupportedOperationException();
    }
}
