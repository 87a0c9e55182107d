package com.zaldator.core.share.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Deletes the rows of src for which {@link #condition()} holds. The condition is asked for every
 * row (srcRow) first, with the rows as they were, and the rows are deleted afterwards.
 */
public class TableDeleteAdapter implements ITableDelete, Serializable {

    private static final long serialVersionUID = 1L;

    /** The row being tested. */
    public int srcRow;

    public SqlTable src;

    /** The table whose rows are tested, the same as src. */
    public SqlTable rowData;

    public TableDeleteAdapter(SqlTable src) {
        this.src = src;
        this.rowData = src;
    }

    /** Whether row srcRow is deleted; none by default. */
    public boolean condition() {
        return false;
    }

    @Override
    public void action() {
        List<Integer> deleteRows = new ArrayList<>();
        for (srcRow = 1; srcRow <= src.size(); srcRow++) {
            if (condition()) {
                deleteRows.add(srcRow);
            }
        }
        if (!deleteRows.isEmpty()) {
            src.deleteRows(deleteRows);
        }
    }
}
