/*
 * Holds a row index and the column names chosen for it. By default the set keeps names in the
 * order they were first added and drops duplicates; setCols may put any Set in its place.
 */
package com.zaldator.bean.view.module.query;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The columns chosen for a row in a column selection dialog.
 */
public class ColSelectResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private int rowIndex;
    private Set<String> cols = new LinkedHashSet<>();

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public Set<String> getCols() {
        return cols;
    }

    public void setCols(Set<String> cols) {
        this.cols = cols;
    }
}
