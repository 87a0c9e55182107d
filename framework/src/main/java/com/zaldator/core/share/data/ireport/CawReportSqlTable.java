package com.zaldator.core.share.data.ireport;

import com.zaldator.core.share.data.SqlTable;

/**
 * A SqlTable with a record cursor, as report data is filled and read record by record: appendRec
 * adds a row and moves onto it, setValue(field, value) writes into the current row, and next()
 * walks the rows from the position resetToFirst() leaves before the first one.
 */
public class CawReportSqlTable extends SqlTable {

    private static final long serialVersionUID = 1L;

    /** The current row, 1-based; 0 stands before the first row. */
    private int curRec = 0;

    public void appendRec() {
        curRec = addRow();
    }

    public boolean next() {
        if (curRec < size()) {
            curRec++;
            return true;
        }
        return false;
    }

    public int thisRec() {
        return curRec;
    }

    public void setValue(String fieldName, Object value) {
        setValue(curRec, fieldName, value);
    }

    public void resetToFirst() {
        curRec = 0;
    }
}
