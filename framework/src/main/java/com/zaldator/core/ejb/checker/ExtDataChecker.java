package com.zaldator.core.ejb.checker;

import com.zaldator.core.ejb.eao.curd.SeSaveParam;

public class ExtDataChecker {

    public static boolean isBatchUpdate(SeSaveParam arg0) {
        throw new UnsupportedOperationException();
    }

    public static boolean runExtCheck(SeSaveParam arg0) {
        throw new UnsupportedOperationException();
    }
}
