/*
 * Holds one sort key as a serializable bean read through IsortField; fieldName stays null until
 * setFieldName is called.
 */
package com.zaldator.core.share.data.sort;

import java.io.Serializable;

/**
 * A sort key for SqlTableLib.sort; ascending unless set otherwise.
 */
public class SortField implements IsortField, Serializable {

    private static final long serialVersionUID = 1L;

    private String fieldName;

    /**
     * SqlTableComparator passes 1 to SqlTable.compare when this is true and -1 when it is false.
     */
    private boolean ascending = true;

    public SortField() {
    }


    @Override
    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    @Override
    public boolean isAscending() {
        return ascending;
    }

    public void setAscending(boolean ascending) {
        this.ascending = ascending;
    }
}
