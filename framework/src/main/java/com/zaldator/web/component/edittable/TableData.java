package com.zaldator.web.component.edittable;

import com.zaldator.core.share.data.SqlTable;

public class TableData extends EditTableModel<SqlTable> {

    public TableData(SqlTable arg0) {
        throw new UnsupportedOperationException();
    }

    public SqlTable getTable() {
        throw new UnsupportedOperationException();
    }

    public void deleteEmptyRow(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void addListener(Object arg0) {
        throw new UnsupportedOperationException();
    }

    public int getRowIndex(String arg0) {
        throw new UnsupportedOperationException();
    }
}
