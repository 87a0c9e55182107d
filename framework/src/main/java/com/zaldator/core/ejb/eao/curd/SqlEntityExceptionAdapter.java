package com.zaldator.core.ejb.eao.curd;

import java.sql.SQLException;

/**
 * A checker class of a module that extends this one is told of the SQL errors of its saves and
 * deletes: handleExceptionBefore for the entity's own statements, handleExceptionAfter for the
 * statements that checkers added (sqlAfter). It may append its own message to the param.
 */
public class SqlEntityExceptionAdapter {

    public void handleExceptionBefore(SeCurdParam param, SeRunSqlDto runSql, SQLException e) {
    }

    public void handleExceptionAfter(SeCurdParam param, SeRunSqlDto runSql, SQLException e) {
    }
}
