package com.zaldator.core.ejb.eao.curd;

/**
 * SQL that a checker adds to a save or delete, run in its transaction after its rows. When it
 * fails, the operation goes on unless exceptionContinue is false.
 */
public class SeRunSqlDto {

    private String sql;
    private boolean exceptionContinue = true;

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public boolean isExceptionContinue() {
        return exceptionContinue;
    }

    public void setExceptionContinue(boolean exceptionContinue) {
        this.exceptionContinue = exceptionContinue;
    }
}
