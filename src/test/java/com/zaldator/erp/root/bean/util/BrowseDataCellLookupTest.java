/*
 * Checks that RootWebUtil.browseData takes a cell's lookup type from the grid model's listener,
 * even where the column option names another. The test binds a blank screen to the receipt menu
 * and builds a two-line table, a model whose listener picks the lookup per row, and an EditTable
 * returning that model. It then browses row 2 and row 1 and reads the lookup type of the dialog
 * each call opened.
 */
package com.zaldator.erp.root.bean.util;

import static org.junit.Assert.assertEquals;

import com.zaldator.bean.view.ViewBean;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.config.Option;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.TableData;
import com.zaldator.web.component.edittable.interfaces.TableActionListener;
import com.zaldator.web.config.CawDialog;

import com.alibaba.fastjson.JSON;

import org.junit.Test;

import java.util.List;
import java.util.Map;

/**
 * Load invoices of a receipt (RootWebUtil.browseData of the lines' invoice column) looks up what the line's own
 * "..." looks up: a line of opening invoices (arIni) lists them, a line of AR invoices the column's search.
 */
public class BrowseDataCellLookupTest {

    @Test
    public void theLinesTypeNamesTheSearch() {
        // Resets the off-request Faces context, whose script list the helper below reads.
        FacesAssistant.resetOffRequest();
        ViewBean screen = new ViewBean() {
            private static final long serialVersionUID = 1L;
        };
        ViewController controller = ViewController.create(screen, Map.of("menuCode", "recReg"));
        controller.bind(screen);
        SqlTable lines = new SqlTable();
        lines.setName("recregt");
        lines.addField(new SqlTableField("sTranType", String.class));
        // Rows are numbered from 1: row 1 is an AR invoice line and row 2 an opening invoice line.
        lines.setValue(lines.addRow(), "sTranType", "arTran");
        lines.setValue(lines.addRow(), "sTranType", "arIni");
        TableData model = new TableData(lines);
        // as the receipt's getFooterLookupType: the line's type names its invoices' search
        model.addListener(new TableActionListener() {
            @Override
            public String getLookupType(String tableName, int rowIndex, String columnName) {
                // The listener reads the line table directly by row index and ignores the table
                // and column names.
                return "arIni".equals(lines.getString(rowIndex, "sTranType")) ? "invArIni" : "invArTran";
            }
        });
        EditTable grid = new EditTable() {
            @Override
            public EditTableModel getModel() {
                // The grid reports this model, so browseData sees the listener.
                return model;
            }
        };
        grid.setId("recregt");
        Option column = new Option("column");
        column.addAttribute("columnName", "sTranId");
        // The column's own lookup names AR invoices, so only the listener can turn row 2 to
        // opening invoices.
        column.addAttribute("lookupType", "invArTran");
        column.addAttribute("lookupShowField", "code");
        grid.addOption(column);

        // enter makes this controller current for browseData; the finally restores the previous
        // one.
        ViewController previous = controller.enter();
        try {
            RootWebUtil.browseData(grid, "sTranId", "recregt_sTranId", true, 2);
            assertEquals("invArIni", openedLookupType());
            RootWebUtil.browseData(grid, "sTranId", "recregt_sTranId", true, 1);
            assertEquals("invArTran", openedLookupType());
        } finally {
            ViewController.release(previous);
        }
    }

    private static Object openedLookupType() {
        List<String> scripts = FacesAssistant.getCurrentInstance().getScripts();
        // The last script is the one browseData added; its argument, between the first '(' and the
        // last ')', is a JSON object whose id names the dialog.
        String script = scripts.get(scripts.size() - 1);
        String key = JSON.parseObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')'))).getString("id");
        return CawDialog.findDialog(key).getParams().get("lookupType");
    }
}
