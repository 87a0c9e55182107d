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
 * its row id while rows are deleted and moved.
 */
public class EditTableModelTest {

    @Test
    public void rowActionsRespectTheListenersAndKeepRowIds() {
        SqlTable lines = new SqlTable();
        lines.setName("lines");
        lines.addField(new SqlTableField("qty", Double.class));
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
        grid.setCellRowid(third);
        assertTrue(model.triggerTableEvent(grid, "upRow"));
        assertEquals(2, model.getRowIndex(third));
        assertEquals(5.0, lines.getDouble(2, "qty"), 0);

        grid.setCellRowid(model.getRowId(3));
        assertTrue(model.triggerTableEvent(grid, TableAction.ActionType.delRow));
        assertEquals(2, lines.size());
        assertEquals(2, model.getRowIndex(third));
        assertEquals(List.of("addRow", "addRow", "addRow", "upRow", "delRow"), done);
    }
}
