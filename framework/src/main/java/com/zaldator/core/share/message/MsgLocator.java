package com.zaldator.core.share.message;

public class MsgLocator {

    public MsgLocator(String arg0, String arg1, int arg2) {
        throw new UnsupportedOperationException();
    }

    public MsgLocator(String arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public MsgLocator(String arg0) {
        throw new UnsupportedOperationException();
    }

    public MsgLocator() {
    }

    public void setTableName(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setType(Object arg0) {
        throw new UnsupportedOperationException();
    }

    public void setTableMess(String arg0) {
        throw new UnsupportedOperationException();
    }

    public String getTableName() {
        throw new UnsupportedOperationException();
    }

    public void setColName(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setId(long arg0) {
        throw new UnsupportedOperationException();
    }

    public Object getLocatorKey() {
        throw new UnsupportedOperationException();
    }

    public void setRow(int arg0) {
        throw new UnsupportedOperationException();
    }

    public String getColName() {
        throw new UnsupportedOperationException();
    }

    public int getRow() {
        throw new UnsupportedOperationException();
    }

    public void setColMess(String arg0) {
        throw new UnsupportedOperationException();
    }
}
