package com.zaldator.core.share.query.entities;

public class QueryOutputColumn {

    public String getTableName() {
        throw new UnsupportedOperationException();
    }

    public void setTableName(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setColName(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setMessCode(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setDataType(Object arg0) {
        throw new UnsupportedOperationException();
    }

    public void setCode(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setPrecision(int arg0) {
        throw new UnsupportedOperationException();
    }

    public String getTableAlias() {
        throw new UnsupportedOperationException();
    }

    public void setHide(boolean arg0) {
        throw new UnsupportedOperationException();
    }

    public void setScale(int arg0) {
        throw new UnsupportedOperationException();
    }

    public void setRemoveTableMess(boolean arg0) {
        throw new UnsupportedOperationException();
    }
}
