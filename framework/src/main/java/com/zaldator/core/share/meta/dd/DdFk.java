package com.zaldator.core.share.meta.dd;

import java.io.Serializable;

/** A foreign key of a table: its column and the table whose id it holds. */
public class DdFk implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String columns;
    private String refTable;

    public DdFk() {
    }

    public DdFk(String name, String columns, String refTable) {
        this.name = name;
        this.columns = columns;
        this.refTable = refTable;
    }

    public String getName() {
        return name;
    }

    public String getColumns() {
        return columns;
    }

    public String getRefTable() {
        return refTable;
    }
}
