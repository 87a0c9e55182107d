/*
 * Seeds business entity 1 with lots on, product NUT and a lot cost row, and caches the entity's
 * global setting. The first test opens UpLotBean's screen and adds a line for product 1. It drives
 * the line's lotNoId lookup in a set order: the parameter step, the search, the data step, then
 * the grid takes the result and the cell gets id 7. The second test caches a module copy given
 * UpLotChecker's entry, saves a new update through CawEntityCurdAction, and reads the new expiry
 * back from lotcost.
 */
package com.zaldator.erp.trdg.bean.view.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.curd.SeCreateParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.erp.trdg.bean.SalesOrderScreenTest;
import com.zaldator.erp.trdg.ejb.checker.UpLotChecker;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.config.LookupAction;
import java.util.List;
import java.util.Map;
import javax.naming.Context;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** An update of lots: a line's lot is picked through its lookup, as the page's cell runs it. */
public class UpLotBeanTest {
    private static final String DB = "erp_test_uplot";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        // Lot cost row 7 is lot L7 of product 1, with a lotnoLot value and an expiry date; it is
        // the row the lookup is expected to find.
        CawDs.runUpdate("insert into dept (id, code) values (1, 'BE1'); insert into befile (id, beId, useLotno) values (1, 1, 1);"
                + " insert into pro (id, beId, code) values (1, 1, 'NUT');"
                + " insert into lotcost (id, beId, proId, lotno, lotnoLot, expDate) values (7, 1, 1, 'L7', 'A', '2027-01-31')");
        // Cached under beId 1, the business entity named by the screen's beId parameter.
        CawCache.putObject("erp_beGlobalSetting", 1L, CawDs.getSqlResult("select * from befile where beId = 1"));
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, SalesOrderScreenTest.Naming.class.getName());
    }

    @AfterClass
    public static void tearDown() throws Exception {
        CawCache.remove("erp_beGlobalSetting", 1L);
        TestDatabase.drop(DB);
    }

    @Test
    public void aPickedLotFillsTheLine() {
        FacesAssistant.resetOffRequest();
        UserDto user = new UserDto();
        user.setUid(1L);
        CawContext.setUser(user);
        UpLotBean bean = new UpLotBean();
        ModuleController controller = (ModuleController) ViewController.create(bean, Map.of("menuCode", "trdgUpLot", "beId", "1"));
        controller.bind(bean);
        EditTable grid = new EditTable();
        grid.setId("mainFooter");
        grid.setTableName("trdguplott");
        ViewController previous = controller.enter();
        try {
            bean.getTableModel("trdguplott").triggerTableEvent(grid, TableAction.ActionType.addRow);
            bean.getMainFooter().setValue(1, "proId", 1L);
            // Asks the grid which lookup the lotNoId cell of row 1 uses; that type names the
            // search parameter and the lookup action below.
            String lookupType = grid.getCellLookupType(1, "lotNoId");
            StParameter lots = new StParameter();
            lots.setStSearch(lookupType);
            lots.setBeId(1L);
            LookupDecorateEvent lookup = new LookupDecorateEvent("mainFooter", new LookupAction(lookupType, "mainFooter", "lotNoId", 1, lots), lots);
            // The controller sees the lookup once before the search runs on the same StParameter,
            // and again after, with the search's result table set as the source.
            controller.lookupParameter(lookup);
            lookup.setSource(StLookupLib.getStResult(lots).getResultTable());
            controller.lookupData(lookup);
            grid.setCellRowid(bean.getTableModel("trdguplott").getRowId(1));
            grid.setCellColumnName("lotNoId");
            // The grid gets the decorated result table, and changeCell takes the row for id 7 from
            // it.
            grid.setLookupResult((SqlTable) lookup.getSource());
            // 7L is the id of lot cost row 7.
            grid.changeCell(7L, false);
        } finally {
            ViewController.release(previous);
        }
        SqlTable line = bean.getMainFooter();
        assertEquals(7L, line.getLong(1, "lotNoId"));
        // Only the first ten characters, the date part, are compared.
        assertEquals("2027-01-31", line.getValueStr(1, "newLotnoExpDate").substring(0, 10));
    }

    /** A new update of lots is approved when it is saved, and its checker sees that before the save: the lot changes. */
    @Test
    public void anUpdateApprovedOnItsSaveChangesItsLot() throws Exception {
        // Lot 8 of product 1, inserted here, is the lot this update changes.
        CawDs.runUpdate("insert into lotcost (id, beId, proId, lotno, expDate) values (8, 1, 1, 'L8', '2027-03-31')");
        Module defined = CawGlobal.getModule("trdgUpLot");
        // A fresh Module copies the name, app, main table and tables of the defined one and takes
        // UpLotChecker's entry from the defined checkers. It is cached under the module's name, so
        // the save below runs with it.
        Module upLot = new Module();
        upLot.setName(defined.getName());
        upLot.setApp(defined.getApp());
        upLot.setMainTable(defined.getMainTable());
        upLot.getTable().putAll(defined.getTable());
        upLot.getChecker().put(UpLotChecker.class.getName(), defined.getChecker().get(UpLotChecker.class.getName()));
        CawCache.putObject(CawGlobal.MODULE_CACHE, "trdgUpLot", upLot);
        // A one-row lot number configuration with useExpDate 1 for business entity 1.
        CawCache.putObject("trdg_lotnoConf", 1L, List.of(CawDs.getSqlResult("select 1 as useExpDate")));
        try {
            CawEntityCurdAction action = new CawEntityCurdAction();
            SqlEntity entity = action.createEntity(new SeCreateParam("trdgUpLot")).getEntity();
            entity.getMainData().setValue(1, "beId", 1L);
            entity.getMainData().setValue(1, "code", "UL8");
            SqlTable lines = entity.getData("trdguplott");
            int row = lines.addRow();
            lines.setValue(row, "proId", 1L);
            lines.setValue(row, "lotNoId", 8L);
            // The new expiry that the approved update should write onto lot cost row 8.
            lines.setValue(row, "newLotnoExpDate", "2028-02-29");
            SeSaveParam param = new SeSaveParam("trdgUpLot");
            param.setSqlEntity(entity);
            // isPass shows the save went through with the checker.
            assertTrue(action.updateEntity(param).isPass());
        } finally {
            // Put back in finally, so later tests see the defined module and no leftover
            // configuration, even after a failure.
            CawCache.putObject(CawGlobal.MODULE_CACHE, "trdgUpLot", defined);
            CawCache.remove("trdg_lotnoConf", 1L);
        }
        // Read straight from the database, showing that the save changed the lot's expiry.
        assertEquals("2028-02-29", CawDs.getSqlResult("select expDate from lotcost where id = 8").getValueStr(1, "expDate").substring(0, 10));
    }
}
