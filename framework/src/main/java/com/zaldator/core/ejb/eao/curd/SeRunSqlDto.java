package com.zaldator.core.ejb.eao.curd;

public class SeRunSqlDto {

    public void setExceptionContinue(boolean arg0) {
        throw new UnsupportedOperationException();
    }

    public void setSql(String arg0) {
        throw new UnsupportedOperationException();
    }
}
