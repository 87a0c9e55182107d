package com.zaldator.core.share.udflogic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A value change that user-defined logic reacts to: the table, column and rows changed, and whether the change came from the screen. */
public class ValueChangeDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String tableName;
    private String columnName;
    private List<Integer> rowList = new ArrayList<>();
    private boolean changeInWeb;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public List<Integer> getRowList() {
        return rowList;
    }

    public void setRowList(List<Integer> rowList) {
        this.rowList = rowList;
    }

    public boolean isChangeInWeb() {
        return changeInWeb;
    }

    public void setChangeInWeb(boolean changeInWeb) {
        this.changeInWeb = changeInWeb;
    }

}
