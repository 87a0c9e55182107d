package com.zaldator.web.component.edittable;

import com.zaldator.core.share.data.SqlTable;

/**
 * The model of an edit table that shows a table of its own rather than one of a module record.
 */
public class TableData extends EditTableModel<SqlTable> {

    private static final long serialVersionUID = 1L;

    private SqlTable table;

    public TableData(SqlTable table) {
        super(table == null ? null : table.getName(), null);
        this.table = table;
    }

    @Override
    public SqlTable getTable() {
        return table;
    }

    public void setTable(SqlTable table) {
        this.table = table;
        reset();
    }

    /**
     * Deletes the rows whose value in the key column is empty (null, "" or 0).
     */
    public void deleteEmptyRow(String keyColumn) {
        for (int i = table.size(); i >= 1; i--) {
            Object value = table.getValue(i, keyColumn);
            if (value == null || value.toString().isEmpty()
                    || (value instanceof Number && ((Number) value).doubleValue() == 0)) {
                table.deleteRow(i);
            }
        }
        reset();
    }
}
