package com.zaldator.web.component.edittable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.component.edittable.interfaces.TableActionListener;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * The row actions of a footer grid as the screens use them: a listener may refuse an action, an
 * added row is the grid's new index and gets its defaults after the action, and each row keeps
 * its row id while rows are deleted and moved (a moved row takes its new place's item number).
 */
public class EditTableModelTest {

    @Test
    public void rowActionsRespectTheListenersAndKeepRowIds() {
        SqlTable lines = new SqlTable();
        lines.setName("lines");
        lines.addField(new SqlTableField("qty", Double.class));
        lines.addField(new SqlTableField("itemNo", Integer.class));
        TableData model = new TableData(lines);
        List<String> done = new ArrayList<>();
        model.addListener(new TableActionListener() {
            @Override
            public boolean beforeAction(TableAction action) {
                // the first row may not be deleted
                return action.getActionType() != TableAction.ActionType.delRow
                        || action.getEditTable().getCellRow() != 1;
            }

            @Override
            public void afterAction(TableAction action) {
                if (action.getActionType() == TableAction.ActionType.addRow) {
                    lines.setValue(action.getEditTable().getNewIndex(), "qty", 1.0);
                }
                done.add(action.getActionType().name());
            }
        });
        EditTable grid = new EditTable() {
            @Override
            public EditTableModel getModel() {
                return model;
            }
        };

        for (int i = 0; i < 3; i++) {
            assertTrue(model.triggerTableEvent(grid, TableAction.ActionType.addRow));
        }
        assertEquals(3, grid.getNewIndex());
        assertEquals(1.0, lines.getDouble(3, "qty"), 0);
        String first = model.getRowId(1);
        String third = model.getRowId(3);

        grid.setCellRowid(first);
        assertFalse(model.triggerTableEvent(grid, TableAction.ActionType.delRow));
        assertEquals(3, lines.size());

        lines.setValue(3, "qty", 5.0);
        lines.setValue(2, "itemNo", 2);
        lines.setValue(3, "itemNo", 3);
        grid.setCellRowid(third);
        assertTrue(model.triggerTableEvent(grid, "upRow"));
        assertEquals(2, model.getRowIndex(third));
        assertEquals(5.0, lines.getDouble(2, "qty"), 0);
        // the moved row takes its new place's item number, by which a save that keeps them (cus, ven) keeps the order
        assertEquals(2, lines.getInteger(2, "itemNo"));

        grid.setCellRowid(model.getRowId(3));
        assertTrue(model.triggerTableEvent(grid, TableAction.ActionType.delRow));
        assertEquals(2, lines.size());
        assertEquals(2, model.getRowIndex(third));
        assertEquals(List.of("addRow", "addRow", "addRow", "upRow", "delRow"), done);
    }

    @Test
    public void aRowAddedToATreeIsTheLastChildOfTheSelectedRow() {
        SqlTable tree = new SqlTable();
        tree.setName("costpj");
        tree.addField(new SqlTableField("treeId", Long.class));
        tree.addField(new SqlTableField("parentId", Long.class));
        tree.addField(new SqlTableField("level", Integer.class));
        tree.addField(new SqlTableField("isLeaf", Boolean.class));
        long[][] rows = {{1, 0, 0}, {2, 1, 1}, {3, 2, 2}, {4, 1, 1}};
        for (long[] row : rows) {
            int rec = tree.addRow();
            tree.setLong(rec, "treeId", row[0]);
            tree.setLong(rec, "parentId", row[1]);
            tree.setInteger(rec, "level", (int) row[2]);
            tree.setBoolean(rec, "isLeaf", row[0] >= 3);
        }
        TableData model = new TableData(tree);
        EditTable grid = new EditTable() {
            @Override
            public EditTableModel getModel() {
                return model;
            }
        };
        String last = model.getRowId(4);
        // a child of node 2 comes after node 2's own child 3, before node 4
        grid.setCellRowid(model.getRowId(2));
        assertTrue(model.triggerTableEvent(grid, TableAction.ActionType.addRow));
        assertEquals(4, grid.getNewIndex());
        assertEquals(5, tree.getLong(4, "treeId"));
        assertEquals(2, tree.getLong(4, "parentId"));
        assertEquals(2, tree.getInteger(4, "level"));
        assertTrue(tree.getBoolean(4, "isLeaf"));
        assertEquals(5, model.getRowIndex(last));

        // a leaf that gets a child is a leaf no more
        grid.setCellRowid(last);
        assertTrue(model.triggerTableEvent(grid, TableAction.ActionType.addRow));
        assertEquals(6, grid.getNewIndex());
        assertEquals(4, tree.getLong(6, "parentId"));
        assertFalse(tree.getBoolean(5, "isLeaf"));
    }
}
