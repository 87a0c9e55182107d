package com.zaldator.web.component.edittable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zaldator.ui.config.Option;

import javax.faces.context.FacesContext;
import javax.faces.context.FacesContextWrapper;

import org.junit.Test;

/**
 * A grid whose page names a column (w:column, as the batch generation's showTable) keeps the columns that its bean
 * adds after the view was built, with their settings, over a post back.
 */
public class EditTableStateTest {

    private static Option column(String name, String label) {
        Option column = new Option("tableColumn");
        column.addAttribute("columnName", name);
        column.addAttribute("label", label);
        return column;
    }

    @Test
    public void theColumnsABeanAddsAreKeptOverAPostBack() {
        FacesContext context = new FacesContextWrapper(null) {
        };
        EditTable built = new EditTable();
        built.addOption(column("sourceTableDataStr", ""));
        built.markInitialState();
        built.addOption(column("cusId", "ce01_core.cus"));
        Object state = built.saveState(context);

        // the post back builds the page again, then restores what the last response saved
        EditTable restored = new EditTable();
        restored.addOption(column("sourceTableDataStr", ""));
        restored.markInitialState();
        restored.restoreState(context, state);
        assertTrue(restored.getColumnKey().contains("sourceTableDataStr"));
        assertEquals("ce01_core.cus", restored.getColumn("cusId").getAttribute("label"));
    }
}
