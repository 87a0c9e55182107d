package com.zaldator.web.component.edittable.interfaces;

/**
 * The rows of an edit table: each row of the table's data has a row id that stays with it while
 * rows are added, moved and deleted.
 */
public interface TableModel {

    int getRowCount();

    /** The row id of the row at the index (1 for the first row). */
    String getRowId(int rowIndex);

    /** The index of the row of the id (1 for the first row), or 0 when there is none. */
    int getRowIndex(String rowId);
}
