/*
 * Plain holder for one result column's path, label message code and display width.
 */
package com.zaldator.core.share.meta.search;

import java.io.Serializable;

/** A column shown by a search: its path (table.column, or table.fkColumn.targetSt.column), label and width. */
public class FormatCol implements Serializable {

    private static final long serialVersionUID = 1L;

    private String colName;
    private String colMess = "";
    /**
     * Width defaults to 100; colName stays null and colMess empty until set.
     */
    private int width = 100;

    public String getColName() {
        return colName;
    }

    public void setColName(String colName) {
        this.colName = colName;
    }

    public String getColMess() {
        return colMess;
    }

    public void setColMess(String colMess) {
        this.colMess = colMess;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

}
