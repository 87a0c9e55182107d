/*
 * Drives SalesOrderBean as the page would, without an application server. A JNDI factory set as a
 * system property answers java:module lookups with in-process services, and an in-memory entity
 * service keeps saved orders. Each test sets user 1, creates a ModuleController for menu
 * trdgSalesOrder and business entity 1, and binds the bean. It then enters the controller, edits
 * the sot grid through cell changes, and releases the previous controller in a finally block. The
 * database is made once for the class; the Buy X Get Y test changes befile and the setting cache
 * and restores both.
 */
package com.zaldator.erp.trdg.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.curd.SeCreateParam;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.curd.SqlEntityEAO;
import com.zaldator.core.ejb.eao.curd.SqlTableCurdEAO;
import com.zaldator.core.ejb.eao.bean.search.SearchEJB;
import com.zaldator.erp.core.ejb.eao.bean.ProEJB;
import com.zaldator.erp.core.ejb.eao.search.MacSearchEJB;
import com.zaldator.erp.cusrnp.ejb.eao.ext.CusrnPortalEJB;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CheckResult;
import com.zaldator.core.share.message.EntityResult;
import com.zaldator.erp.trdg.bean.view.module.SalesOrderBean;
import com.zaldator.erp.vat.ejb.eao.bean.TaxCodeEJB;
import com.zaldator.erp.vat.ejb.eao.bean.VatVenEJB;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.PageRequest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.faces.context.FacesContext;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;

/**
 * The sales order screen (SalesOrderBean, module oldso) as the page drives it: a new order of business entity 1,
 * two lines whose quantity and unit price the user types in the grid "mainFooter"; the bean's value changes
 * give each line its amount and the order its total, which a save keeps and a reopen shows.
 */
public class SalesOrderScreenTest {

    private static final String DB = "erp_test_so_screen";

    /** JNDI of the test: the entity service below; the program's other services are not there. */
    public static class Naming implements InitialContextFactory {
        @Override
        public Context getInitialContext(Hashtable<?, ?> environment) {
            // Every Context method goes through this handler; only lookup gets an answer.
            return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] {Context.class},
                    (proxy, method, args) -> {
                        // the java:module names alone, as TestNaming binds them: the name a lookup keeps serves both
                        if (method.getName().equals("lookup") && !args[0].toString().startsWith("java:module/")) {
                            throw new NameNotFoundException(args[0].toString());
                        }
                        // Names are matched by substring in this order, so MacSearchEJB is tried
                        // before the plain SearchEJB test below, since "MacSearchEJB" also
                        // contains "SearchEJB".
                        if (method.getName().equals("lookup") && args[0].toString().contains("CawEntityCurdAction")) {
                            // Always the one shared ENTITIES instance, so an order saved through
                            // it is found by later loads.
                            return ENTITIES;
                        }
                        if (method.getName().equals("lookup") && args[0].toString().contains("MacSearchEJB")) {
                            // An anonymous subclass fills its search and curdEAO fields, which
                            // nothing injects here.
                            return new MacSearchEJB() {
                                {
                                    search = new SearchEJB();
                                    curdEAO = new SqlTableCurdEAO();
                                }
                            };
                        }
                        if (method.getName().equals("lookup") && args[0].toString().contains("ProEJB")) {
                            return new ProEJB();
                        }
                        if (method.getName().equals("lookup") && args[0].toString().contains("VatVenEJB")) {
                            return new VatVenEJB();
                        }
                        if (method.getName().equals("lookup") && args[0].toString().contains("TaxCodeEJB")) {
                            return new TaxCodeEJB();
                        }
                        // contains is case-sensitive, so only a name spelled with this lower-case
                        // c reaches this branch.
                        if (method.getName().equals("lookup") && args[0].toString().contains("cusrnPortalEJB")) {
                            return new CusrnPortalEJB();
                        }
                        if (method.getName().equals("lookup") && args[0].toString().contains("SearchEJB")) {
                            return new SearchEJB();
                        }
                        // Any other java:module name not matched above fails.
                        if (method.getName().equals("lookup")) {
                            throw new NameNotFoundException(args[0].toString());
                        }
                        // Every other Context method, close included, returns null and does
                        // nothing.
                        return null;
                    });
        }
    }

    /** The server's entity service: new records as the database's tables make them, saved ones kept in memory. */
    static class EntityService extends CawEntityCurdAction {
        /**
         * Saved entities keyed by the id updateEntity gave them; the map lives as long as the
         * static ENTITIES, so it spans all tests.
         */
        final Map<Long, SqlEntity> saved = new HashMap<>();

        @Override
        public EntityResult createEntity(SeCreateParam param) {
            EntityResult result = new EntityResult();
            // newEntity builds the new record from the database's tables, so the test database
            // must exist first.
            result.setEntity(new SqlEntityEAO().newEntity(param));
            return result;
        }

        @Override
        public EntityResult loadEntity(SeReadParam param) {
            EntityResult result = new EntityResult();
            // An unknown id gives a null entity and pass false.
            result.setEntity(saved.get(param.getEntityId()));
            result.setPass(saved.containsKey(param.getEntityId()));
            return result;
        }

        @Override
        public CheckResult updateEntity(SeSaveParam param) {
            // Ids come from the map's size in save order (first save 1, next 2); saving the same
            // entity again gives it a new id and leaves the old key mapped too.
            long id = saved.size() + 1;
            // The id is written into row 1 of the main table, so the entity carries it as well.
            param.getSqlEntity().getMainData().setValue(1, "id", id);
            saved.put(id, param.getSqlEntity());
            CheckResult result = new CheckResult();
            result.setPass(true);
            result.setEntityId(id);
            return result;
        }
    }

    /**
     * The bean's save and the later reopen both reach this instance through the lookup, so they
     * share one map.
     */
    static final EntityService ENTITIES = new EntityService();

    @BeforeClass
    public static void createDatabase() throws Exception {
        TestDatabase.create(DB);
        // Business entity 1 gets a department row and a befile row whose domestic currency is
        // currency 1, HKD.
        CawDs.runUpdate("insert into dept (id, code) values (1, 'BE1')");
        CawDs.runUpdate("insert into cur (id, code) values (1, 'HKD')");
        CawDs.runUpdate("insert into befile (id, beId, domCurId) values (1, 1, 1)");
        // Set before any test runs, so every InitialContext made in the tests uses the Naming
        // factory above.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, Naming.class.getName());
    }

    @AfterClass
    public static void dropDatabase() throws Exception {
        TestDatabase.drop(DB);
    }

    /** The grid of the order's lines, as the page gives it. */
    private static EditTable lines() {
        // The id and table name tie cell changes on this grid to the bean's sot table model.
        EditTable grid = new EditTable();
        grid.setId("mainFooter");
        grid.setTableName("sot");
        return grid;
    }

    /** The user types a value into a cell of a line. */
    private static void type(EditTable grid, SalesOrderBean bean, int row, String column, String value) {
        // The grid addresses a cell by the table model's row id, not by the 1-based row number.
        grid.setCellRowid(bean.getTableModel("sot").getRowId(row));
        grid.setCellColumnName(column);
        // changeCell gives false when the change is refused; the column name is the failure
        // message.
        assertTrue(column, grid.changeCell(value, false));
    }

    @Test
    public void linesQuantityAndPriceGiveTheirAmountsAndTheOrdersTotal() {
        FacesAssistant.resetOffRequest();
        UserDto user = new UserDto();
        user.setUid(1L);
        CawContext.setUser(user);
        SalesOrderBean bean = new SalesOrderBean();
        // The menu code picks the sales order screen, and beId 1 the business entity inserted
        // above.
        ModuleController controller = (ModuleController) ViewController.create(bean,
                Map.of("menuCode", "trdgSalesOrder", "beId", "1"));
        controller.bind(bean);
        EditTable grid = lines();
        // Taken before entering the controller; it is the same table the grid edits, so the
        // assertions below see each edit.
        SqlTable sot = bean.getEntity().getData("sot");
        // Added rows and cell changes run with this controller entered.
        ViewController previous = controller.enter();
        try {
            // Two addRow events give rows 1 and 2.
            bean.getTableModel("sot").triggerTableEvent(grid, TableAction.ActionType.addRow);
            bean.getTableModel("sot").triggerTableEvent(grid, TableAction.ActionType.addRow);
            type(grid, bean, 1, "qty", "3");
            type(grid, bean, 1, "up", "10");
            assertEquals(30, sot.getDouble(1, "amt"), 0);
            assertEquals(30, bean.getMainData().getDouble(1, "amt"), 0);
            type(grid, bean, 2, "qty", "2");
            type(grid, bean, 2, "up", "25.5");
            assertEquals(51, sot.getDouble(2, "amt"), 0);
            assertEquals(81, bean.getMainData().getDouble(1, "amt"), 0);
        } finally {
            ViewController.release(previous);
        }

        // A code is given and the save runs after the controller is released.
        bean.getMainData().setValue(1, "code", "SO1");
        ModuleAction save = new ModuleAction(ModuleAction.ActionType.save, null);
        // The save reaches EntityService.updateEntity, which stores the entity under the next free
        // id.
        controller.runModuleAction(save);
        // The status read defaults to false if the action set none.
        assertTrue(save.getDataOrDefault(ModuleAction.ActionParam.status, false));
        // readRecord loads by that id through EntityService.loadEntity, which returns the very
        // entity object saved, so the reopen shows the total of 81 and both lines.
        controller.readRecord(controller.getId());
        assertEquals(81, bean.getMainData().getDouble(1, "amt"), 0);
        assertEquals(2, bean.getEntity().getData("sot").size());
    }

    /** Buy X Get Y: a location typed on a line with a free quantity keeps its charged and free quantities and amount. */
    @Test
    public void aBuyXGetYLineKeepsItsFreeQuantityWhenItsLocationIsTyped() throws Exception {
        // Location L1 gets id 1, so typing its code should set locId 1.
        CawDs.runUpdate("insert into loc (id, code) values (1, 'L1')");
        CawDs.runUpdate("update befile set enableBuyXGetY = 1 where beId = 1");
        // The cached setting of business entity 1 is replaced by the updated befile row, so the
        // screen sees Buy X Get Y on.
        CawCache.putObject("erp_beGlobalSetting", 1L, CawDs.getSqlResult("select * from befile where beId = 1"));
        FacesAssistant.resetOffRequest();
        UserDto user = new UserDto();
        user.setUid(1L);
        CawContext.setUser(user);
        SalesOrderBean bean = new SalesOrderBean();
        ModuleController controller = (ModuleController) ViewController.create(bean,
                Map.of("menuCode", "trdgSalesOrder", "beId", "1"));
        controller.bind(bean);
        EditTable grid = lines();
        SqlTable sot = bean.getEntity().getData("sot");
        ViewController previous = controller.enter();
        try {
            bean.getTableModel("sot").triggerTableEvent(grid, TableAction.ActionType.addRow);
            // With price 1.5, the 20 charged units give 30, and the 4 free ones add nothing.
            type(grid, bean, 1, "up", "1.5");
            type(grid, bean, 1, "qty1", "20");
            type(grid, bean, 1, "qty2", "4");
            // Checked before the location is typed, to compare with the same figures after it.
            assertEquals(30, sot.getDouble(1, "amt"), 0);
            // the page's request, whose view holds the grid
            PageRequest.open(grid);
            // The inner finally releases only the context opened for the location change; the
            // outer one still releases the controller.
            try {
                type(grid, bean, 1, "locId", "L1");
            } finally {
                FacesContext.getCurrentInstance().release();
            }
            assertEquals(1, sot.getLong(1, "locId"));
            assertEquals(20, sot.getDouble(1, "qty1"), 0);
            assertEquals(4, sot.getDouble(1, "qty2"), 0);
            // qty is the charged plus the free quantity: 20 + 4 = 24, while amt stays 30.
            assertEquals(24, sot.getDouble(1, "qty"), 0);
            assertEquals(30, sot.getDouble(1, "amt"), 0);
        } finally {
            ViewController.release(previous);
            // The cache entry and the flag are restored, so other tests on the shared database and
            // cache see Buy X Get Y off.
            CawCache.remove("erp_beGlobalSetting", 1L);
            CawDs.runUpdate("update befile set enableBuyXGetY = 0 where beId = 1");
        }
    }

    /** A customer replacing an earlier one clears the reference code of every line, the last one too. */
    @Test
    public void aNewCustomerClearsTheReferenceCodeOfEveryLine() {
        FacesAssistant.resetOffRequest();
        UserDto user = new UserDto();
        user.setUid(1L);
        CawContext.setUser(user);
        SalesOrderBean bean = new SalesOrderBean();
        ModuleController controller = (ModuleController) ViewController.create(bean,
                Map.of("menuCode", "trdgSalesOrder", "beId", "1"));
        controller.bind(bean);
        EditTable grid = lines();
        SqlTable sot = bean.getEntity().getData("sot");
        ViewController previous = controller.enter();
        try {
            bean.getTableModel("sot").triggerTableEvent(grid, TableAction.ActionType.addRow);
            bean.getTableModel("sot").triggerTableEvent(grid, TableAction.ActionType.addRow);
            // Reference codes are set straight on the table, not through the grid.
            sot.setString(1, "refCode", "R1");
            sot.setString(2, "refCode", "R2");
            // the customer's change, as its value change keeps the one it replaces
            bean.setVariable("oldCusId", 7L);
            // Runs the customer change with oldCusId 7 kept, as when a customer replaces another.
            bean.assign_cus();
            assertEquals("", sot.getString(1, "refCode"));
            // Row 2 is the last line, checked as well as row 1.
            assertEquals("", sot.getString(2, "refCode"));
        } finally {
            ViewController.release(previous);
        }
    }
}
