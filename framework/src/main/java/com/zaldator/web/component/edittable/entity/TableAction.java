package com.zaldator.web.component.edittable.entity;

import com.zaldator.web.component.edittable.EditTable;

import java.util.HashMap;
import java.util.Map;

/**
 * An action on the rows of an edit table (add, delete, duplicate, move, paste, ...), with the
 * table it happens on and the parameters of the request that asked for it.
 */
public class TableAction {

    private final ActionType actionType;
    private final Object source;
    private EditTable editTable;
    private final Map<String, String> requestMap = new HashMap<>();

    public TableAction(ActionType actionType, Object source) {
        this.actionType = actionType;
        this.source = source;
    }

    public ActionType getActionType() {
        return actionType;
    }

    /** What started the action: the table model, or null when a bean started it. */
    public Object getSource() {
        return source;
    }

    public EditTable getEditTable() {
        return editTable;
    }

    public void setEditTable(EditTable editTable) {
        this.editTable = editTable;
    }

    public Map<String, String> getRequestMap() {
        return requestMap;
    }

    public void setRequestMap(Map<String, ?> params) {
        requestMap.clear();
        for (Map.Entry<String, ?> entry : params.entrySet()) {
            requestMap.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().toString());
        }
    }

    public enum ActionType {
        copyExcel, downRow, dupRow, addBeforeRow, selectAllChange, delRow, loadData, parseRow, upRow, addRow;
    }
}
