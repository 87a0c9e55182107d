package com.zaldator.web.component.edittable;

import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.ScreenView;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.FieldRight;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.ui.config.TreeComboData;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.component.edittable.interfaces.TableActionListener;
import com.zaldator.web.component.edittable.interfaces.TableModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The model of an edit table: the table's data (on a module screen, the table of that name in the
 * record on screen), the row ids of its rows, and the listeners that may refuse and that hear its
 * row actions.
 */
public class EditTableModel<T> implements TableModel, Serializable {

    private static final long serialVersionUID = 1L;

    /** The columns that keep a row its own: the system assigns them and no one types them. */
    private static final List<String> SYSTEM_COLUMNS = Arrays.asList("id", "hId", "itemNo");

    private final String tableName;
    private final ViewController controller;
    private final List<TableActionListener> listeners = new ArrayList<>();
    private final List<String> rowIds = new ArrayList<>();
    private long lastRowId;
    private boolean appendData;
    private SqlTable table;

    /**
     * The model of the table of this name in the record of the module screen's controller.
     */
    public EditTableModel(String tableName, ViewController controller) {
        this.tableName = tableName;
        this.controller = controller;
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * The table's data: the table given to the model, else the table of the model's name in the record
     * on screen; null when there is none.
     */
    public SqlTable getTable() {
        if (table != null) {
            return table;
        }
        if (controller instanceof ModuleController) {
            SqlEntity entity = ((ModuleController) controller).getEntity();
            return entity == null ? null : entity.getData(tableName);
        }
        return null;
    }

    /** Shows a table of the bean's own (the grid's "value"); another table than before gets new row ids. */
    public void setTable(SqlTable table) {
        if (this.table != table) {
            this.table = table;
            reset();
        }
    }

    /** Adds a listener; one that the model already has (an equal one) is not added again. */
    public void addListener(Object listener) {
        if (listener instanceof TableActionListener && !listeners.contains(listener)) {
            listeners.add((TableActionListener) listener);
        }
    }

    public List<TableActionListener> getListeners() {
        return listeners;
    }

    /**
     * Forgets the row ids, when the data was replaced (another record is on screen).
     */
    public void reset() {
        rowIds.clear();
    }

    /** Brings the row ids in line with the rows: new rows at the end get new ids. */
    private void syncRows() {
        SqlTable table = getTable();
        int size = table == null ? 0 : table.size();
        while (rowIds.size() > size) {
            rowIds.remove(rowIds.size() - 1);
        }
        while (rowIds.size() < size) {
            rowIds.add(newRowId());
        }
    }

    private String newRowId() {
        lastRowId++;
        return "r" + lastRowId;
    }

    @Override
    public int getRowCount() {
        syncRows();
        return rowIds.size();
    }

    @Override
    public String getRowId(int rowIndex) {
        syncRows();
        return rowIndex >= 1 && rowIndex <= rowIds.size() ? rowIds.get(rowIndex - 1) : null;
    }

    @Override
    public int getRowIndex(String rowId) {
        syncRows();
        return rowId == null ? 0 : rowIds.indexOf(rowId) + 1;
    }

    /**
     * A row was inserted into the data at this index: it gets a new row id there.
     */
    public void fireRowInsert(int rowIndex) {
        SqlTable table = getTable();
        int size = table == null ? 0 : table.size();
        if (rowIds.size() < size && rowIndex >= 1 && rowIndex <= rowIds.size() + 1) {
            rowIds.add(rowIndex - 1, newRowId());
        }
        syncRows();
    }

    /** Empties the table. */
    public void clear() {
        SqlTable table = getTable();
        if (table != null) {
            table.clear();
        }
        rowIds.clear();
    }

    /**
     * Marks the table's data as replaced, so the grid loads all of it again.
     */
    public void setAppendData(boolean appendData) {
        this.appendData = appendData;
    }

    public boolean isAppendData() {
        return appendData;
    }

    /**
     * Sets a cell from the text the grid sent, converted to the column's type by the table.
     */
    public void setValueAt(String value, int rowIndex, String columnName) {
        getTable().setValue(rowIndex, columnName, value);
    }

    public StLookupDto getLookupDto(String lookupType, Long id) {
        return StLookupLib.getDto(lookupType, id == null ? 0 : id);
    }

    public boolean beforeAction(TableAction action) {
        for (TableActionListener listener : listeners) {
            if (!listener.beforeAction(action)) {
                return false;
            }
        }
        return true;
    }

    /** Whether every listener lets a row action of the grid's user run on the row (isActionEnable). */
    public boolean isActionEnable(int rowIndex, String columnName, String action) {
        for (TableActionListener listener : listeners) {
            if (!listener.isActionEnable(tableName, rowIndex, columnName, action)) {
                return false;
            }
        }
        return true;
    }

    public void afterAction(TableAction action) {
        for (TableActionListener listener : listeners) {
            listener.afterAction(action);
        }
    }

    /**
     * Tells the listeners that a lookup result row was put into a row of the table.
     */
    public void assignedLookupData(String table, int tarIndex, SqlTable lookupResult, int rowIndex) {
        for (TableActionListener listener : listeners) {
            listener.assignedLookupData(table, tarIndex, lookupResult, rowIndex);
        }
    }

    /**
     * Runs a row action on the table as the grid asks for it: the listeners may refuse it; then
     * the rows change (for addRow the new row is the table's new index) and the listeners hear it
     * done.
     *
     * @return false when a listener refused the action
     */
    public boolean triggerTableEvent(EditTable editTable, Object actionType) {
        TableAction.ActionType type = actionType instanceof TableAction.ActionType ? (TableAction.ActionType) actionType
                : TableAction.ActionType.valueOf(actionType.toString());
        TableAction action = new TableAction(type, this);
        action.setEditTable(editTable);
        action.setRequestMap(FacesUtil.getRequestParamMap());
        if (!beforeAction(action)) {
            return false;
        }
        SqlTable table = getTable();
        if (table == null) {
            // a grid whose table its bean fills later (once its record is chosen) takes no row yet
            return false;
        }
        syncRows();
        int current = editTable == null ? 0 : getRowIndex(editTable.getCellRowid());
        switch (type) {
            case addRow: {
                int newIndex = isTree(table) && current > 0 ? addTreeChild(table, current) : table.addRow();
                syncRows();
                setNewIndex(editTable, newIndex);
                break;
            }
            case addBeforeRow: {
                int at = current > 0 ? current : 1;
                int newIndex = table.size() == 0 ? table.addRow() : table.addRow(at);
                rowIds.add(newIndex - 1, newRowId());
                syncRows();
                setNewIndex(editTable, newIndex);
                break;
            }
            case delRow:
                if (current > 0) {
                    table.deleteRow(current);
                    rowIds.remove(current - 1);
                }
                break;
            case dupRow:
                if (current > 0) {
                    int newIndex = table.copyRow(current);
                    syncRows();
                    if (editTable != null) {
                        editTable.setOrgIndex(current);
                    }
                    setNewIndex(editTable, newIndex);
                }
                break;
            case upRow:
                if (current > 1) {
                    swapRows(table, current - 1, current);
                }
                break;
            case downRow:
                if (current > 0 && current < table.size()) {
                    swapRows(table, current, current + 1);
                }
                break;
            default:
                break;
        }
        afterAction(action);
        if (editTable != null) {
            editTable.fireTableDataChanged();
        }
        return true;
    }

    /** A tree table (treeId or tree_id, parentId, level, isLeaf): a row added there is a child of the selected row. */
    private static boolean isTree(SqlTable table) {
        return (table.isFieldExist("treeId") || table.isFieldExist("tree_id")) && table.isFieldExist("parentId") && table.isFieldExist("level")
                && table.isFieldExist("isLeaf");
    }

    /**
     * Adds the last child of the parent row, after the rows of its subtree: the next treeId, the parent's
     * treeId, one level below it and a leaf; the parent is a leaf no more.
     */
    private int addTreeChild(SqlTable table, int parent) {
        String treeIdField = table.isFieldExist("treeId") ? "treeId" : "tree_id";
        int level = table.getInteger(parent, "level");
        int at = parent + 1;
        while (at <= table.size() && table.getInteger(at, "level") > level) {
            at++;
        }
        long treeId = 0;
        for (int row = 1; row <= table.size(); row++) {
            treeId = Math.max(treeId, table.getLong(row, treeIdField));
        }
        int newIndex = at > table.size() ? table.addRow() : table.addRow(at);
        if (newIndex <= rowIds.size()) {
            rowIds.add(newIndex - 1, newRowId());
        }
        table.setLong(newIndex, treeIdField, treeId + 1);
        table.setLong(newIndex, "parentId", table.getLong(parent, treeIdField));
        table.setInteger(newIndex, "level", level + 1);
        table.setBoolean(newIndex, "isLeaf", true);
        table.setBoolean(parent, "isLeaf", false);
        return newIndex;
    }

    private static void setNewIndex(EditTable editTable, int newIndex) {
        if (editTable != null) {
            editTable.setNewIndex(newIndex);
        }
    }

    /** Swaps two rows; their item numbers stay with their places, so the new order is saved where a save keeps them (cus, ven, prospect). */
    private void swapRows(SqlTable table, int upper, int lower) {
        for (String field : table.getFieldsName()) {
            if ("itemNo".equals(field)) {
                continue;
            }
            Object value = table.getValue(upper, field);
            table.setValue(upper, field, table.getValue(lower, field));
            table.setValue(lower, field, value);
        }
        String rowId = rowIds.get(upper - 1);
        rowIds.set(upper - 1, rowIds.get(lower - 1));
        rowIds.set(lower - 1, rowId);
    }

    /* ------------------------ how the grid shows a cell: the listeners' answers ------------------------ */

    /** Whether the cell may be edited: no system column of the row (id, hId, itemNo), the user's right on its field is editable (ScreenView.fieldRight) and no listener locks it. */
    public boolean isCellEditable(int rowIndex, String columnName) {
        if (SYSTEM_COLUMNS.contains(columnName) || ScreenView.fieldRight(WebUtil.getViewController(), tableName, columnName) != FieldRight.editable) {
            return false;
        }
        for (TableActionListener listener : listeners) {
            if (!listener.isCellEditable(tableName, rowIndex, columnName)) {
                return false;
            }
        }
        return true;
    }

    /** Whether the column is shown: the user's right on its field is not hidden and every listener shows it. */
    public boolean isCellVisible(String columnName) {
        if (ScreenView.fieldRight(WebUtil.getViewController(), tableName, columnName) == FieldRight.hidden) {
            return false;
        }
        for (TableActionListener listener : listeners) {
            if (!listener.isCellVisible(tableName, columnName)) {
                return false;
            }
        }
        return true;
    }

    /** Whether a listener masks the cell (the user's right on its field, where the grid's table is no table of the field). */
    public boolean isCellCensored(int rowIndex, String columnName) {
        for (TableActionListener listener : listeners) {
            if (listener.isCellCensored(tableName, rowIndex, columnName)) {
                return true;
            }
        }
        return false;
    }

    /** The first style a listener gives for the cell, or null. */
    public String getCellStyle(int rowIndex, String columnName) {
        for (TableActionListener listener : listeners) {
            String style = listener.getCellStyle(tableName, rowIndex, columnName);
            if (style != null && !style.isEmpty()) {
                return style;
            }
        }
        return null;
    }

    /** The first lookup type a listener gives for the cell, or null. */
    public String getLookupType(int rowIndex, String columnName) {
        for (TableActionListener listener : listeners) {
            String lookupType = listener.getLookupType(tableName, rowIndex, columnName);
            if (lookupType != null && !lookupType.isEmpty()) {
                return lookupType;
            }
        }
        return null;
    }

    /** The first tree of choices a listener gives for the cell, or null. */
    public TreeComboData getTreeOption(int rowIndex, String columnName) {
        for (TableActionListener listener : listeners) {
            TreeComboData tree = listener.getTreeOption(tableName, rowIndex, columnName);
            if (tree != null) {
                return tree;
            }
        }
        return null;
    }
}
