/*
 * Plain holder for one sort key of a search result: a column path and its direction.
 */
package com.zaldator.core.share.meta.search;

import java.io.Serializable;

/** An ordering of a search result. */
public class FormatSort implements Serializable {

    private static final long serialVersionUID = 1L;

    private String colName;
    /**
     * Ascending unless set to false.
     */
    private boolean ascending = true;

    public String getColName() {
        return colName;
    }

    public void setColName(String colName) {
        this.colName = colName;
    }

    public boolean isAscending() {
        return ascending;
    }

    public void setAscending(boolean ascending) {
        this.ascending = ascending;
    }

}
