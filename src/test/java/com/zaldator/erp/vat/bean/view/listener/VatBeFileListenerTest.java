/*
 * Seeds a business entity, a currency and three tax codes with one rate row each, then opens the
 * business entity file screen through a ModuleController for user 1. A row is added to its
 * betaxsetting table, and the lookups of the supply and purchase tax code cells are run as the
 * dialog runs them. A date and a supply code are then entered into the row through the grid. JNDI
 * naming is routed to the naming class of SalesOrderScreenTest.
 */
package com.zaldator.erp.vat.bean.view.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.erp.core.bean.view.module.BeFileBean;
import com.zaldator.erp.trdg.bean.SalesOrderScreenTest;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.config.LookupAction;

import java.util.Arrays;
import java.util.Map;

import javax.naming.Context;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The business entity file's dated tax settings (betaxsetting, VatBeFileListener): the supply and purchase tax code
 * cells look up the tax codes of their kind, and a code picked there gives the row its rate.
 */
public class VatBeFileListenerTest {

    private static final String DB = "erp_test_befile_tax";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        // S9 and Z0 are supply codes and P7 a purchase code; each rate row spans 2000-01-01 to
        // 9999-12-31, with rates 9, 0 and 7.
        CawDs.runUpdate("insert into dept (id, code) values (1, 'BE1'); insert into cur (id, code) values (1, 'SGD');"
                + " insert into taxcode (id, code, vatType, beId) values (1, 'S9', 'supply', 1), (2, 'Z0', 'supply', 1),"
                + " (3, 'P7', 'purchase', 1);"
                + " insert into taxcodet (hId, effDate, expDate, taxRate) values (1, '2000-01-01', '9999-12-31', 9),"
                + " (2, '2000-01-01', '9999-12-31', 0), (3, '2000-01-01', '9999-12-31', 7)");
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, SalesOrderScreenTest.Naming.class.getName());
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop(DB);
    }

    /** The codes that the cell's lookup lists, as the lookup dialog runs it. */
    private static SqlTable lookup(ModuleController controller, EditTable grid, String column) {
        // Reads the lookup type of row 1's cell and lets the controller decorate the search
        // parameter through a LookupDecorateEvent for betaxsetting. It then runs the search with
        // that parameter, so any filter the listener adds shows in the result.
        String lookupType = grid.getCellLookupType(1, column);
        StParameter param = new StParameter();
        param.setStSearch(lookupType);
        param.setBeId(1L);
        controller.lookupParameter(new LookupDecorateEvent("betaxsetting",
                new LookupAction(lookupType, "betaxsetting", column, 1, param), param));
        return StLookupLib.getStResult(param).getResultTable();
    }

    @Test
    public void theTaxCodeCellsLookUpTheCodesOfTheirKind() {
        FacesAssistant.resetOffRequest();
        UserDto user = new UserDto();
        user.setUid(1L);
        CawContext.setUser(user);
        BeFileBean bean = new BeFileBean();
        ModuleController controller = (ModuleController) ViewController.create(bean, Map.of("menuCode", "beFile", "beId", "1"));
        controller.bind(bean);
        EditTable grid = new EditTable();
        grid.setId("betaxsetting");
        grid.setTableName("betaxsetting");
        // Kept so the row's values can be read once the controller is released.
        SqlTable betaxsetting = bean.getEntity().getData("betaxsetting");
        // enter makes this controller current and returns the one before it, which release
        // restores in the finally block.
        ViewController previous = controller.enter();
        try {
            bean.getTableModel("betaxsetting").triggerTableEvent(grid, TableAction.ActionType.addRow);
            // Points the grid's current cell at the new row 1, which the lookups and edits below
            // act on.
            grid.setCellRowid(bean.getTableModel("betaxsetting").getRowId(1));
            SqlTable supply = lookup(controller, grid, "supTaxCodeId");
            assertEquals(Arrays.asList("S9", "Z0"), Arrays.asList(supply.getStringArray("code")));
            assertEquals(Arrays.asList("P7"), Arrays.asList(lookup(controller, grid, "purTaxCodeId").getStringArray("code")));

            // The row's date, 2026-01-01, lies inside every rate row's range, and it is set before
            // the code is picked.
            grid.setCellColumnName("effDate");
            assertTrue(grid.changeCell(DateLib.parseDate("2026-01-01"), false));
            grid.setCellColumnName("supTaxCodeId");
            // The grid picks the value 1L from this lookup result, so S9 (id 1) is chosen and its
            // rate 9 is expected in supTaxRate.
            grid.setLookupResult(supply);
            assertTrue(grid.changeCell(1L, false));
        } finally {
            ViewController.release(previous);
        }
        assertEquals(1L, betaxsetting.getLong(1, "supTaxCodeId"));
        assertEquals(9, betaxsetting.getDouble(1, "supTaxRate"), 0);
    }
}
