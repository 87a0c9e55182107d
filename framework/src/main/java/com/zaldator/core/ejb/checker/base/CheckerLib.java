package com.zaldator.core.ejb.checker.base;

import com.zaldator.core.ejb.eao.curd.SeCurdParam;

import java.sql.Connection;

public class CheckerLib {

    public static void runTranChecker(SeCurdParam arg0, Object arg1, Object arg2, Connection arg3) {
        throw new UnsupportedOperationException();
    }

    public static void runChecker(SeCurdParam arg0, Object arg1, Object arg2) {
        throw new UnsupportedOperationException();
    }
}
