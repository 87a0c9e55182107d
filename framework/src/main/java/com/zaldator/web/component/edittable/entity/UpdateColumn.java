package com.zaldator.web.component.edittable.entity;

import java.io.Serializable;

/**
 * One column of a batch update of edit table rows, and the value it is set to.
 */
public class UpdateColumn implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String colName;
    private final Object colValue;

    public UpdateColumn(String colName, Object colValue) {
        this.colName = colName;
        this.colValue = colValue;
    }

    public String getColName() {
        return colName;
    }

    public Object getColValue() {
        return colValue;
    }
}
