/*
 * A plain serializable holder: the constructors fill only the table and column, and row, id, type
 * and the two message codes are set through setters.
 */
package com.zaldator.core.share.message;

import java.io.Serializable;

/**
 * Points a message at the place it is about: a table, a column of it and, for footer tables, a
 * row (1-based) or a record id.
 */
public class MsgLocator implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Table and column default to "", so getLocatorKey on a default locator returns "" rather than
     * null.
     */
    private String tableName = "";
    private String colName = "";
    /**
     * Left at 0 when no row is given; set rows count from 1.
     */
    private int row;
    private long id;
    /**
     * Stays null until setType is called; no constructor sets it.
     */
    private LocatorType type;
    private String tableMess = "";
    private String colMess = "";

    public MsgLocator() {
    }

    public MsgLocator(String tableName) {
        this(tableName, "");
    }

    /**
     * The arguments are stored as given, so a null passed here stays null.
     */
    public MsgLocator(String tableName, String colName) {
        this.tableName = tableName;
        this.colName = colName;
    }

    public MsgLocator(String tableName, String colName, int row) {
        this(tableName, colName);
        this.row = row;
    }

    /** The key of the located component: "table.column", or the table alone. */
    public String getLocatorKey() {
        // For example ("order", "qty") gives "order.qty", while ("order", "") or a null column
        // gives "order".
        if (colName == null || colName.isEmpty()) {
            return tableName;
        }
        return tableName + "." + colName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getColName() {
        return colName;
    }

    public void setColName(String colName) {
        this.colName = colName;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public LocatorType getType() {
        return type;
    }

    public void setType(LocatorType type) {
        this.type = type;
    }

    public String getTableMess() {
        return tableMess;
    }

    public void setTableMess(String tableMess) {
        this.tableMess = tableMess;
    }

    public String getColMess() {
        return colMess;
    }

    public void setColMess(String colMess) {
        this.colMess = colMess;
    }
}
