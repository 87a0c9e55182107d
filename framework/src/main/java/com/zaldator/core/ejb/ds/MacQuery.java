package com.zaldator.core.ejb.ds;

public class MacQuery {

    public MacQuery(String arg0) {
        throw new UnsupportedOperationException();
    }

    public MacQuery() {
    }

    public String getPreparedQuery() {
        throw new UnsupportedOperationException();
    }

    public void setQuery(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setPrintSql(boolean arg0) {
        throw new UnsupportedOperationException();
    }

    public Object getParam(int arg0) {
        throw new UnsupportedOperationException();
    }

    public String getQuery() {
        throw new UnsupportedOperationException();
    }

    public int getParamCount() {
        throw new UnsupportedOperationException();
    }

    public void addParam(String arg0, Object arg1) {
        throw new UnsupportedOperationException();
    }
}
