package com.zaldator.core.ejb.eao.curd;

import java.sql.SQLException;

public class SqlEntityExceptionAdapter {

    public void handleExceptionAfter(SeCurdParam arg0, SeRunSqlDto arg1, SQLException arg2) {
        throw new UnsupportedOperationException();
    }

    public void handleExceptionBefore(SeCurdParam arg0, SeRunSqlDto arg1, SQLException arg2) {
        throw new UnsupportedOperationException();
    }
}
