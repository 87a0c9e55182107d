package com.zaldator.web.component.edittable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.web.component.edittable.interfaces.TableActionListener;

import org.junit.Test;

/**
 * A value posted for a cell that the grid's listener locks (footerCellEditable says no) is not taken; the row's other
 * cells are.
 */
public class LockedCellTest {

    @Test
    public void aLockedCellKeepsItsValue() {
        FacesAssistant.resetOffRequest();
        SqlTable tax = new SqlTable();
        tax.setName("ventaxsetting");
        tax.addField(new SqlTableField("taxRate", BigDecimal.class));
        tax.addField(new SqlTableField("remark", String.class));
        int row = tax.addRow();
        tax.setValue(row, "taxRate", new BigDecimal("7"));
        TableData model = new TableData(tax);
        model.addListener(new TableActionListener() {
            @Override
            public boolean isCellEditable(String tableName, int rowIndex, String columnName) {
                return !"taxRate".equals(columnName);
            }
        });
        EditTable grid = new EditTable() {
            @Override
            public EditTableModel getModel() {
                return model;
            }
        };
        grid.setTableName("ventaxsetting");
        grid.setCellRowid(model.getRowId(row));
        grid.setCellColumnName("taxRate");
        assertFalse(grid.changeCell("99", false));
        assertEquals(new BigDecimal("7"), tax.getValue(row, "taxRate"));
        grid.setCellColumnName("remark");
        assertTrue(grid.changeCell("typed", false));
        assertEquals("typed", tax.getString(row, "remark"));
    }
}
