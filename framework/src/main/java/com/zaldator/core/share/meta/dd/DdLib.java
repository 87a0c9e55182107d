package com.zaldator.core.share.meta.dd;

public class DdLib {

    public static boolean isNullValue(Object arg0, DdColumn arg1) {
        throw new UnsupportedOperationException();
    }
}
