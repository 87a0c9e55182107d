package com.zaldator.web.component.edittable;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.web.component.edittable.entity.TableAction;

public class EditTableModel<T> {

    public void addListener(Object arg0) {
        throw new UnsupportedOperationException();
    }

    public int getRowIndex(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setAppendData(boolean arg0) {
        throw new UnsupportedOperationException();
    }

    public String getRowId(int arg0) {
        throw new UnsupportedOperationException();
    }

    public void afterAction(TableAction arg0) {
        throw new UnsupportedOperationException();
    }

    public int getRowCount() {
        throw new UnsupportedOperationException();
    }

    public void setValueAt(String arg0, int arg1, String arg2) {
        throw new UnsupportedOperationException();
    }

    public StLookupDto getLookupDto(String arg0, Long arg1) {
        throw new UnsupportedOperationException();
    }

    public boolean beforeAction(TableAction arg0) {
        throw new UnsupportedOperationException();
    }

    public void assignedLookupData(String arg0, int arg1, SqlTable arg2, int arg3) {
        throw new UnsupportedOperationException();
    }

    public boolean triggerTableEvent(EditTable arg0, Object arg1) {
        throw new UnsupportedOperationException();
    }

    public void fireRowInsert(int arg0) {
        throw new UnsupportedOperationException();
    }

    public void clear() {
        throw new UnsupportedOperationException();
    }
}
