package com.zaldator.core.share.meta.dd;

import java.io.Serializable;

/** A foreign key of another table that points at this one: that table and the key's name. */
public class RefFk implements Serializable {

    private static final long serialVersionUID = 1L;

    private String table;
    private String fkName;

    public RefFk() {
    }

    public RefFk(String table, String fkName) {
        this.table = table;
        this.fkName = fkName;
    }

    public String getTable() {
        return table;
    }

    public String getFkName() {
        return fkName;
    }
}
