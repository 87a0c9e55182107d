/*
 * Rebuilds a page's grid from its xhtml file, browses one column on row 1 with
 * RootWebUtil.browseData and returns the lookup type of the dialog that call opened. The expected
 * values therefore follow from the page's markup together with the grid's column handling. The
 * helper also requires the dialog's "from" parameter to be the grid id and column joined by an
 * underscore.
 */
package com.zaldator.erp.root.bean.util;

import static org.junit.Assert.assertEquals;

import com.zaldator.bean.view.ViewBean;
import com.zaldator.bean.view.ViewController;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.config.Option;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.config.CawDialog;

import com.alibaba.fastjson.JSON;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A grid's button that browses a column of the selected row opens the lookup that the page gives the column: frozen
 * periods' "Date fields" (coreFrozenConf.xhtml's date column, once FrozenConfBean has refreshed the grid's columns)
 * and mass mail's "Field" (rootMassMail.xhtml's fieldBtn column).
 */
public class GridButtonLookupTest {

    @Test
    public void frozenPeriodsDateFieldsAfterTheBeanRefreshedTheColumns() throws Exception {
        // With refresh set, the grid recomputes its column info before browsing, as the page bean
        // does.
        assertEquals("columnList", browse("coreFrozenConf", "frozenConf", "date", true));
    }

    @Test
    public void massMailField() throws Exception {
        // The mass mail grid is browsed with its columns as declared, without that refresh.
        assertEquals("rootColumnList", browse("rootMassMail", "rootmassmaildynct", "fieldBtn", false));
    }

    /** The lookup type of the dialog that browseData opens on the page's grid, "" for none. */
    private static Object browse(String page, String gridId, String column, boolean refresh) throws Exception {
        FacesAssistant.resetOffRequest();
        ViewBean screen = new ViewBean() {
            private static final long serialVersionUID = 1L;
        };
        ViewController controller = ViewController.create(screen, Map.of("menuCode", page));
        controller.bind(screen);
        EditTable grid = new EditTable();
        grid.setId(gridId);
        // the grid's columns as the page declares them (w:column, EditTableColumnHandler)
        NodeList grids = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/webapp/view/" + page + ".xhtml")).getElementsByTagName("w:grid");
        for (int i = 0; i < grids.getLength(); i++) {
            NodeList columns = ((Element) grids.item(i)).getElementsByTagName("w:column");
            // The grid-id check sits in the loop condition, so the columns of any other grid on
            // the page are skipped.
            for (int c = 0; gridId.equals(((Element) grids.item(i)).getAttribute("id")) && c < columns.getLength(); c++) {
                Element element = (Element) columns.item(c);
                Option option = new Option("tableColumn");
                option.addAttribute("columnName", element.getAttribute("name"));
                for (String name : new String[]{"lookupType", "lookupShowField"}) {
                    // DOM getAttribute returns an empty string for a missing attribute, so a
                    // column without a lookup gets "" rather than null.
                    option.addAttribute(name, element.getAttribute(name));
                }
                // An absent multiSelect gives Boolean.valueOf("") = false.
                option.addAttribute("multiSelect", Boolean.valueOf(element.getAttribute("multiSelect")));
                grid.addOption(option);
            }
        }
        if (refresh) {
            grid.getColumnInfo();
        }
        ViewController previous = controller.enter();
        try {
            RootWebUtil.browseData(grid, column, 1);
        } finally {
            ViewController.release(previous);
        }
        List<String> scripts = FacesAssistant.getCurrentInstance().getScripts();
        // With no script, no dialog was opened; "" is returned so the caller's assertion reports
        // the mismatch.
        if (scripts.isEmpty()) {
            return "";
        }
        String script = scripts.get(scripts.size() - 1);
        String key = JSON.parseObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')'))).getString("id");
        assertEquals(gridId + "_" + column, CawDialog.findDialog(key).getParams().get("from"));
        return CawDialog.findDialog(key).getParams().get("lookupType");
    }
}
