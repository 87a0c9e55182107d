package com.zaldator.web.component.edittable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.bean.view.ViewBean;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.bean.search.SearchEJB;
import com.zaldator.core.ejb.eao.bean.search.SearchSlave;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.localinterface.modules.SearchLocal;
import com.zaldator.core.share.util.TestNaming;
import com.zaldator.erp.prq.ejb.slave.PrqSearchSlave;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.config.Option;
import com.zaldator.web.LookupDecorateEvent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Map;

/**
 * A grid cell with a lookup whose page does not mark what it shows (no lookupShowField), a unit conversion line's
 * unit: it shows its record's code, a typed code gives the record's id, and a code the lookup does not list (as the
 * record's id typed, 8) is refused with its message.
 */
public class LookupCodeCellTest {

    private static final String DB = "erp_test_lookup_code";

    @BeforeClass
    public static void createDatabase() throws Exception {
        TestDatabase.create(DB);
        TestNaming.bind("SearchEJB", SearchLocal.class, new SearchEJB());
        TestNaming.bind("ce01_prq/PrqSearchSlave", SearchSlave.class, new PrqSearchSlave());
        CawDs.runUpdate("insert into unit (id, code) values (7, 'CTN'), (8, 'DZ'); insert into cur (id, code) values (3, 'EUR'), (4, 'GBP');"
                + " insert into availsourceconf (id, module, footerTableName) values (11, 'po', 'pot')");
    }

    @AfterClass
    public static void dropDatabase() throws Exception {
        TestDatabase.drop(DB);
    }

    @Test
    public void aLookupCellShowsAndTakesItsRecordsCode() {
        Option unit = new Option("tableColumn");
        unit.addAttribute("columnName", "unitId");
        unit.addAttribute("lookupType", "unit");
        assertTakesCodes("cunit", unit);
    }

    /**
     * A column that a bean builds with its lookup pattern (edittype cawLookup, pattern), in a grid whose table is no
     * table of the dictionary (the batch generation's module + "Footer"), looks up that pattern's search.
     */
    @Test
    public void aColumnOfALookupPatternLooksItUp() {
        Option unit = new Option("tableColumn");
        unit.addAttribute("columnName", "unitId");
        unit.addAttribute("edittype", "cawLookup");
        unit.addAttribute("pattern", "unit");
        assertTakesCodes("poFooter", unit);
    }

    /**
     * A cell whose search has no code column (an MRP priority row's source, prqAvailSource) shows its record's id: it
     * takes the id of a source that its lookup lists, and refuses one that it does not list (999, which it stored).
     */
    @Test
    public void aCellOfASearchWithoutCodesTakesTheIdsItLists() {
        Option source = new Option("tableColumn");
        source.addAttribute("columnName", "qtySourceId");
        source.addAttribute("lookupType", "prqAvailSource");
        SqlTable lines = new SqlTable();
        EditTable grid = grid("prqmrppriority", "qtySourceId", source, lines);

        assertFalse(grid.changeCell("999", false));
        assertTrue(grid.changeCell("11", false));
        assertEquals(11, lines.getLong(1, "qtySourceId"));
        assertEquals(1, FacesAssistant.getCurrentInstance().getMessages().size());
    }

    /**
     * A text column named as an id with a lookup, a product price's currency (price.upCurId, varchar): a typed code gives
     * its record's id, the id typed (which the cell shows) is taken where the lookup lists it, and another code is refused.
     */
    @Test
    public void aTextColumnNamedAsAnIdTakesTheIdOfACodeOrOfTheIdTyped() {
        Option currency = new Option("tableColumn");
        currency.addAttribute("columnName", "upCurId");
        SqlTable prices = new SqlTable();
        prices.addField(new SqlTableField("upCurId", String.class));
        EditTable grid = grid("price", "upCurId", currency, prices);

        assertTrue(grid.changeCell("EUR", false));
        assertEquals("3", prices.getValueStr(1, "upCurId"));
        assertTrue(grid.changeCell("4", false));
        assertEquals("4", prices.getValueStr(1, "upCurId"));
        assertFalse(grid.changeCell("9", false));
        assertFalse(grid.changeCell("NOPE", false));
        assertEquals("4", prices.getValueStr(1, "upCurId"));
    }

    /**
     * A typed code gives the record that a pick in the lookup dialog gives: the view decorates the rows found
     * (lookupData), as a receipt's invoice line reads the invoice's type and balance from them.
     */
    @Test
    public void aTypedCodesRecordIsDecoratedByTheView() {
        FacesAssistant.resetOffRequest();
        UserDto user = new UserDto();
        user.setUid(1L);
        CawContext.setUser(user);
        ViewBean bean = new ViewBean() {
            @Override
            public void lookupData(LookupDecorateEvent event) {
                SqlTable found = (SqlTable) event.getSource();
                found.addField(new SqlTableField("bal", Double.class));
                for (int row = 1; row <= found.size(); row++) {
                    found.setValue(row, "bal", 12.5);
                }
            }
        };
        ViewController screen = ViewController.create(bean, Map.of("menuCode", "unit", "beId", "1"));
        screen.bind(bean);
        ViewController previous = screen.enter();
        try {
            SqlTable record = EditTable.lookupRecord("unit", "cunit", "unitId", 1, "DZ");
            assertEquals(8, record.getLong(1, "id"));
            assertEquals(12.5, record.getDouble(1, "bal"), 0);
        } finally {
            ViewController.release(previous);
        }
    }

    private static EditTable grid(String tableName, String column, Option option, SqlTable lines) {
        FacesAssistant.resetOffRequest();
        lines.setName(tableName);
        if (!lines.isFieldExist(column)) {
            lines.addField(new SqlTableField(column, Long.class));
        }
        lines.addRow();
        TableData model = new TableData(lines);
        EditTable grid = new EditTable() {
            @Override
            public EditTableModel getModel() {
                return model;
            }
        };
        grid.setTableName(tableName);
        grid.addOption(option);
        grid.setCellRowid(model.getRowId(1));
        grid.setCellColumnName(column);
        return grid;
    }

    private static void assertTakesCodes(String tableName, Option unit) {
        SqlTable lines = new SqlTable();
        EditTable grid = grid(tableName, "unitId", unit, lines);

        assertTrue(grid.changeCell("DZ", false));
        assertEquals(8, lines.getLong(1, "unitId"));
        assertEquals("DZ", grid.getCellText(lines, 1, "unitId"));
        assertFalse(grid.changeCell("8", false));
        assertEquals(8, lines.getLong(1, "unitId"));
        assertEquals(1, FacesAssistant.getCurrentInstance().getMessages().size());
    }
}
