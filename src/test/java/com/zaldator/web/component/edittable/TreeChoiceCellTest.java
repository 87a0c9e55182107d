/*
 * Checks that changeCell accepts only a value from the TreeComboData the model's listener supplies
 * for the cell, or an empty value. The grid is bound to a one-row TableData as in the other grid
 * tests; a refused change returns false, leaves the stored value and adds one FacesAssistant
 * message.
 */
package com.zaldator.web.component.edittable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.config.TreeComboData;
import com.zaldator.ui.config.TreeComboNode;
import com.zaldator.web.component.edittable.interfaces.TableActionListener;

import org.junit.Test;

/**
 * A cell whose grid's listener gives a tree of choices (a tax report's data map field: table.column) takes one of
 * its values, or none; a column typed without its table is refused and the cell keeps its value.
 */
public class TreeChoiceCellTest {

    @Test
    public void aCellOfATreeOfChoicesTakesOnlyItsValues() {
        FacesAssistant.resetOffRequest();
        SqlTable datamap = new SqlTable();
        datamap.setName("taxrepgendatamap");
        datamap.addField(new SqlTableField("map_linkKey_1", String.class));
        datamap.addRow();
        TableData model = new TableData(datamap);
        model.addListener(new TableActionListener() {
            @Override
            public TreeComboData getTreeOption(String tableName, int rowIndex, String columnName) {
                TreeComboData tree = new TreeComboData();
                tree.addNode(new TreeComboNode("art", "", "Lines", null));
                tree.addNode(new TreeComboNode("art.amt", "art", "Amount", "art.amt"));
                return tree;
            }
        });
        EditTable grid = new EditTable() {
            @Override
            public EditTableModel getModel() {
                return model;
            }
        };
        grid.setTableName("taxrepgendatamap");
        grid.setCellRowid(model.getRowId(1));
        grid.setCellColumnName("map_linkKey_1");

        // "amt" lacks the table part, so it is refused and the fresh row keeps its empty value,
        // with one message added.
        assertFalse(grid.changeCell("amt", false));
        assertEquals("", datamap.getString(1, "map_linkKey_1"));
        assertEquals(1, FacesAssistant.getCurrentInstance().getMessages().size());
        assertTrue(grid.changeCell("art.amt", false));
        assertEquals("art.amt", datamap.getString(1, "map_linkKey_1"));
        // An empty value is accepted and clears the cell.
        assertTrue(grid.changeCell("", false));
        assertEquals("", datamap.getString(1, "map_linkKey_1"));
    }
}
