/*
 * Tests how EditTable consults the TableActionListener attached to its TableData model:
 * isCellEditable gates both a posted cell value (changeCell) and a row command decoded from
 * request parameters, isCellCensored replaces the text a cell shows, and getCellStyle adds a style
 * attribute when the grid is encoded. Each test first resets the off-request FacesAssistant,
 * builds a SqlTable, wraps it in a TableData and overrides getModel on an anonymous EditTable so
 * the grid reads that model. The Faces context, external context and response writer are wrappers
 * over null that override just the members each test needs to feed input or capture output.
 */
package com.zaldator.web.component.edittable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import javax.faces.context.ExternalContext;
import javax.faces.context.ExternalContextWrapper;
import javax.faces.context.FacesContext;
import javax.faces.context.FacesContextWrapper;
import javax.faces.context.ResponseWriter;
import javax.faces.context.ResponseWriterWrapper;
import javax.faces.component.UIComponent;
import javax.faces.event.FacesEvent;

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
        // Starts from a fresh off-request FacesAssistant so that messages or scripts left by
        // another test do not leak in.
        FacesAssistant.resetOffRequest();
        SqlTable tax = new SqlTable();
        tax.setName("ventaxsetting");
        tax.addField(new SqlTableField("taxRate", BigDecimal.class));
        tax.addField(new SqlTableField("remark", String.class));
        // addRow returns the new row's index; rows count from 1, so this first row is 1.
        int row = tax.addRow();
        tax.setValue(row, "taxRate", new BigDecimal("7"));
        TableData model = new TableData(tax);
        // The listener locks the taxRate column in any table and row, and leaves remark editable.
        model.addListener(new TableActionListener() {
            @Override
            public boolean isCellEditable(String tableName, int rowIndex, String columnName) {
                return !"taxRate".equals(columnName);
            }
        });
        // Overriding getModel is how the grid is bound to the TableData built above.
        EditTable grid = new EditTable() {
            @Override
            public EditTableModel getModel() {
                return model;
            }
        };
        grid.setTableName("ventaxsetting");
        // The cell being edited is addressed by the model's row id and a column name, not by the
        // row index.
        grid.setCellRowid(model.getRowId(row));
        grid.setCellColumnName("taxRate");
        // A posted 99 on the locked column is refused: changeCell returns false and the stored
        // rate stays 7.
        assertFalse(grid.changeCell("99", false));
        assertEquals(new BigDecimal("7"), tax.getValue(row, "taxRate"));
        grid.setCellColumnName("remark");
        // The same row's remark column is not locked, so the typed text is stored.
        assertTrue(grid.changeCell("typed", false));
        assertEquals("typed", tax.getString(row, "remark"));
    }

    /** A cell that the grid's listener masks (a field that the user's right censors in its row's module) shows ***, another row's its value. */
    @Test
    public void aCensoredCellShowsMasked() {
        FacesAssistant.resetOffRequest();
        SqlTable lines = new SqlTable();
        lines.addField(new SqlTableField("moduleName", String.class));
        lines.addField(new SqlTableField("bDesc", String.class));
        // Each addRow gives the next index, so the po row is 1 and the prqPr row is 2.
        lines.setValue(lines.addRow(), "moduleName", "po");
        lines.setValue(lines.addRow(), "moduleName", "prqPr");
        lines.setValue(1, "bDesc", "Fig paste");
        lines.setValue(2, "bDesc", "Fig jam");
        TableData model = new TableData(lines);
        // Masking depends on the row's own moduleName: only bDesc in a po row is censored.
        model.addListener(new TableActionListener() {
            @Override
            public boolean isCellCensored(String tableName, int rowIndex, String columnName) {
                return "bDesc".equals(columnName) && "po".equals(lines.getString(rowIndex, "moduleName"));
            }
        });
        EditTable grid = new EditTable() {
            @Override
            public EditTableModel getModel() {
                return model;
            }
        };
        // The listener ignores the table name, so the grid's name need not match the SqlTable's.
        grid.setTableName("prqGenFooter");
        // getCellText gives the shown text only; the last assertion checks that row 1's stored
        // value is untouched by the mask.
        assertEquals("***", grid.getCellText(lines, 1, "bDesc"));
        assertEquals("Fig jam", grid.getCellText(lines, 2, "bDesc"));
        assertEquals("Fig paste", lines.getString(1, "bDesc"));
    }

    /**
     * A row command on a cell that the listener locks (the history's revert on a reverted row), or posted with no row,
     * is not carried out; on another row it is.
     */
    @Test
    public void aCommandOnALockedCellIsRefused() {
        FacesAssistant.resetOffRequest();
        SqlTable hist = new SqlTable();
        hist.setName("iafgenresult");
        hist.addField(new SqlTableField("revert", Boolean.class));
        hist.setValue(hist.addRow(), "revert", true);
        hist.setValue(hist.addRow(), "revert", false);
        TableData model = new TableData(hist);
        // A row is locked while its revert flag is true: row 1 is locked, row 2 is not.
        model.addListener(new TableActionListener() {
            @Override
            public boolean isCellEditable(String tableName, int rowIndex, String columnName) {
                return !hist.getBoolean(rowIndex, "revert");
            }
        });
        // params is the live request parameter map each decode reads, so the test changes
        // parameters between decodes.
        Map<String, String> params = new HashMap<>();
        FacesContext context = new FacesContextWrapper(null) {
            @Override
            public ExternalContext getExternalContext() {
                return new ExternalContextWrapper(null) {
                    @Override
                    public Map<String, String> getRequestParameterMap() {
                        return params;
                    }
                };
            }
        };
        // queued records each event the grid queues, keyed by the grid's action command at that
        // moment.
        Map<String, FacesEvent> queued = new HashMap<>();
        EditTable grid = new EditTable() {
            @Override
            public EditTableModel getModel() {
                return model;
            }

            @Override
            public void queueEvent(FacesEvent event) {
                queued.put(getActionCommand(), event);
            }
        };
        // The grid id prefixes the request parameters decode reads: iafgenresult_column, _command
        // and _rowid.
        grid.setId("iafgenresult");
        params.put("iafgenresult_column", "revertBtn");
        params.put("iafgenresult_command", "revertBtn");
        params.put("iafgenresult_rowid", model.getRowId(1));
        // Row 1 is reverted, so the command on its cell is dropped: no action command is kept and
        // nothing is queued.
        grid.decode(context);
        assertNull(grid.getActionCommand());
        assertTrue(queued.isEmpty());
        params.put("iafgenresult_rowid", model.getRowId(2));
        // Row 2 is editable: the command is queued under revertBtn and the grid's current cell row
        // becomes 2.
        grid.decode(context);
        assertTrue(queued.containsKey("revertBtn"));
        assertEquals(2, grid.getCellRow());
        // with no row selected the command on a cell acts on no row; a command on no cell (a page command) runs
        queued.clear();
        // An empty row id while a column is still named means the command targets a cell of no
        // row, so nothing is queued.
        params.put("iafgenresult_rowid", "");
        grid.decode(context);
        assertTrue(queued.isEmpty());
        // With the column empty too, the command is a page command and is queued without any row.
        params.put("iafgenresult_column", "");
        grid.decode(context);
        assertTrue(queued.containsKey("revertBtn"));
    }
    /** A cell that the grid's listener styles (the stock level view's figure above its maximum) is drawn with that style; the others with none. */
    @Test
    public void aStyledCellIsDrawnWithItsStyle() throws IOException {
        FacesAssistant.resetOffRequest();
        SqlTable lvl = new SqlTable();
        lvl.addField(new SqlTableField("avail_1", Double.class));
        lvl.addField(new SqlTableField("maxAvail", Double.class));
        lvl.setValue(lvl.addRow(), "avail_1", 45d);
        lvl.setValue(lvl.addRow(), "avail_1", 7d);
        lvl.setValue(1, "maxAvail", 40d);
        lvl.setValue(2, "maxAvail", 40d);
        TableData model = new TableData(lvl);
        model.addListener(new TableActionListener() {
            @Override
            public String getCellStyle(String tableName, int rowIndex, String columnName) {
                // Only avail_1 in a row whose figure exceeds maxAvail gets the style: row 1 (45
                // over 40) does, row 2 (7 under 40) gets an empty string.
                return "avail_1".equals(columnName) && lvl.getDouble(rowIndex, "avail_1") > lvl.getDouble(rowIndex, "maxAvail") ? "background-color: #fcf8e3" : "";
            }
        });
        // styles maps "rowid column" to each style attribute written, taken from the last
        // data-rowid and data-column attributes seen.
        Map<String, Object> styles = new HashMap<>();
        String[] cell = {"", ""};
        // Elements and text are swallowed; only attributes are inspected.
        ResponseWriter writer = new ResponseWriterWrapper(null) {
            @Override
            public void startElement(String name, UIComponent component) {
            }

            @Override
            public void endElement(String name) {
            }

            @Override
            public void writeText(Object text, String property) {
            }

            @Override
            public void writeAttribute(String name, Object value, String property) {
                if ("data-rowid".equals(name)) {
                    cell[0] = value.toString();
                } else if ("data-column".equals(name)) {
                    cell[1] = value.toString();
                } else if ("style".equals(name)) {
                    styles.put(cell[0] + " " + cell[1], value);
                }
            }
        };
        FacesContext context = new FacesContextWrapper(null) {
            @Override
            public ResponseWriter getResponseWriter() {
                return writer;
            }
        };
        EditTable grid = new EditTable() {
            @Override
            public EditTableModel getModel() {
                return model;
            }

            @Override
            public String getClientId(FacesContext context) {
                return "jviewlvl";
            }
        };
        grid.setTableName("jviewlvl");
        // encodeBegin renders the whole grid through the stub writer.
        grid.encodeBegin(context);
        // Equality with a one-entry map requires that no other cell writes a style attribute at
        // all, so an empty style from the listener produces none.
        Map<String, Object> expected = new HashMap<>();
        expected.put(model.getRowId(1) + " avail_1", "background-color: #fcf8e3");
        assertEquals(expected, styles);
    }
}
