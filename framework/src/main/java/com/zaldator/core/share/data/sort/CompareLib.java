package com.zaldator.core.share.data.sort;

public class CompareLib {

    public static int compareObject(Object arg0, Object arg1, int arg2) {
        throw new UnsupportedOperationException();
    }
}
