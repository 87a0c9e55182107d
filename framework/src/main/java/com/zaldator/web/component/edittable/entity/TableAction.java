package com.zaldator.web.component.edittable.entity;

import com.zaldator.web.component.edittable.EditTable;

import java.util.Map;

public class TableAction {

    public TableAction(TableAction.ActionType arg0, Object arg1) {
        throw new UnsupportedOperationException();
    }

    public void setRequestMap(Map<String,Object> arg0) {
        throw new UnsupportedOperationException();
    }

    public TableAction.ActionType getActionType() {
        throw new UnsupportedOperationException();
    }

    public EditTable getEditTable() {
        throw new UnsupportedOperationException();
    }

    public void setEditTable(EditTable arg0) {
        throw new UnsupportedOperationException();
    }

    public Map<String,String> getRequestMap() {
        throw new UnsupportedOperationException();
    }

    public enum ActionType {
        copyExcel, downRow, dupRow, addBeforeRow, selectAllChange, delRow, loadData, parseRow, upRow, addRow;
    }
}
