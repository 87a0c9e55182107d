package com.zaldator.core.share.message;

public class MsgLocator {

    private String tableName;
    private String colName;
    private int row;
    private long id;
    private Object type;
    private String tableMess;
    private String colMess;

    public MsgLocator(String arg0, String arg1, int arg2) {
        this.tableName = arg0;
        this.colName = arg1;
        this.row = arg2;
    }

    public MsgLocator(String arg0, String arg1) {
        this.tableName = arg0;
        this.colName = arg1;
    }

    public MsgLocator(String arg0) {
        this.tableName = arg0;
    }

    public MsgLocator() {
    }

    public void setTableName(String arg0) {
        this.tableName = arg0;
    }

    public void setType(Object arg0) {
        this.type = arg0;
    }

    public void setTableMess(String arg0) {
        this.tableMess = arg0;
    }

    public String getTableName() {
        return tableName;
    }

    public void setColName(String arg0) {
        this.colName = arg0;
    }

    public void setId(long arg0) {
        this.id = arg0;
    }

    public Object getLocatorKey() {
        throw new UnsupportedOperationException();
    }

    public void setRow(int arg0) {
        this.row = arg0;
    }

    public String getColName() {
        return colName;
    }

    public int getRow() {
        return row;
    }

    public void setColMess(String arg0) {
        this.colMess = arg0;
    }
}
