/*
 * Drives VdScheduleBean through its ModuleController on a test database, the way the page would: a
 * grid event adds a vdst line, cell changes set its source, and the controller's lookup hooks
 * shape the chosen lookup's search and result. A custom InitialContextFactory answers the sales
 * search slave lookup itself and hands any other JNDI call to the sales order screen test's
 * context. Setup seeds one business entity with delivery notes and sales orders, and caches its
 * settings and flow sources. It also takes the vds module's viewListener out for the class and
 * puts it back in tearDown. Each test opens a fresh bean through open().
 */
package com.zaldator.erp.vehd.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.bean.search.SearchSlave;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.config.ConfigUtil;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.server.BsFlowProcessor;
import com.zaldator.erp.trdg.bean.SalesOrderScreenTest;
import com.zaldator.erp.trdg.ejb.eao.bean.search.slave.SalesSearchSlave;
import com.zaldator.erp.vehd.bean.view.module.VdScheduleBean;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.config.LookupAction;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The delivery schedule screen (VdScheduleBean, module vds) as the page drives it: a line whose source the user
 * chooses by hand takes the delivery note picked in its lookup, and the sales orders whose lines ask for a delivery
 * are offered to the schedule.
 */
public class VdScheduleScreenTest {

    private static final String DB = "erp_test_vds_screen";
    /**
     * Holds the vds module's viewListener parameter between setUp and tearDown so it can be
     * restored.
     */
    private static String listeners;

    /** JNDI of the test: the sales documents' search slave, and the sales order screen test's services. */
    public static class Naming implements InitialContextFactory {
        @Override
        public Context getInitialContext(Hashtable<?, ?> environment) {
            // Any call the proxy below does not answer itself goes to this context.
            Context others = new SalesOrderScreenTest.Naming().getInitialContext(environment);
            // A dynamic proxy over Context checks each call by method name and argument, and
            // delegates what it does not handle.
            return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] {Context.class},
                    (proxy, method, args) -> {
                        // Only a lookup of exactly this JNDI name is answered here, with a new
                        // SalesSearchSlave on each call.
                        if (method.getName().equals("lookup")
                                && args[0].equals("java:module/ce01_trdg/SalesSearchSlave!" + SearchSlave.class.getName())) {
                            return new SalesSearchSlave();
                        }
                        try {
                            // Reflective calls wrap failures in InvocationTargetException;
                            // rethrowing the cause gives the caller the context's own exception.
                            return method.invoke(others, args);
                        } catch (InvocationTargetException e) {
                            // Rethrows the wrapped exception itself instead of the reflection
                            // wrapper.
                            throw e.getCause();
                        }
                    });
        }
    }

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        // Entity 1 has vehDelivery on; oldso and dn are its flow sources, and a flow runs from dn
        // to vds. Delivery note 3 belongs to customer 2 and has a line with deliveryRequire 1.
        // SO1's line has deliveryRequire 1 and SO2's has 0, which the second test relies on.
        CawDs.runUpdate("insert into dept (id, code) values (1, 'BE1'); insert into cur (id, code) values (1, 'SGD');"
                + " insert into befile (id, beId, domCurId, vehDelivery) values (1, 1, 1, 1);"
                + " insert into bsflowsource (hId, beId, module, vehDelivery) values (1, 1, 'oldso', 1), (1, 1, 'dn', 1);"
                + " insert into flowtype (id, beId, code) values (1, 1, 'FT1');"
                + " insert into bsflow (hId, srcModuleName, tarModuleName) values (1, 'dn', 'vds');"
                + " insert into maindn (id, beId, code, cusId, flowTypeId, tDate) values (3, 1, 'DN3', 2, 1, '2026-01-05');"
                + " insert into dnt (hId, proId, qty, deliveryRequire) values (3, 1, 3, 1);"
                + " insert into mainso (id, beId, code, tDate) values (1, 1, 'SO1', '2026-01-05'), (2, 1, 'SO2', '2026-01-05');"
                + " insert into sot (hId, proId, qty, deliveryRequire) values (1, 1, 2, 1), (2, 1, 4, 0)");
        // Later JNDI lookups in this JVM create their context through the Naming class above.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, Naming.class.getName());
        // Entity 1's befile rows are cached as its global setting before any screen opens.
        CawCache.putObject("erp_beGlobalSetting", 1L, CawDs.getSqlResult("select * from befile where beId = 1"));
        // Registers BsFlowProcessor; the next line runs the registered processors before any
        // screen opens.
        ConfigUtil.addProcessorClasses(List.of(BsFlowProcessor.class));
        ConfigUtil.runProcessors(null);
        // The seeded flow sources are cached as entity 1's view setting.
        CawCache.putObject("erp_viewSetting", 1L, CawDs.getSqlResult("select * from bsflowsource"));
        // the consignment deliveries' listener finds the screen's bean in the page's view, which a test has not
        listeners = CawGlobal.getModule("vds").getParam().remove("viewListener");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // Restores the parameter taken out in setUp before the database is dropped.
        CawGlobal.getModule("vds").getParam().put("viewListener", listeners);
        TestDatabase.drop(DB);
    }

    private static VdScheduleBean open() {
        FacesAssistant.resetOffRequest();
        UserDto user = new UserDto();
        user.setUid(1L);
        // User 1 is set on the context before the bean and controller are created.
        CawContext.setUser(user);
        VdScheduleBean bean = new VdScheduleBean();
        // beId 1 is the seeded business entity; menuCode names the schedule menu the controller
        // opens with.
        ModuleController controller = (ModuleController) ViewController.create(bean,
                Map.of("menuCode", "vehdVdSchedule", "beId", "1"));
        // After bind, the tests reach the controller through bean.getController.
        controller.bind(bean);
        // Sets the header date to 2026-01-31, later than the 2026-01-05 date of every seeded note
        // and order.
        bean.getMainData().setValue(1, "tDate", DateLib.parseDate("2026-01-31"));
        return bean;
    }

    @Test
    public void aLineTakesTheDeliveryNoteChosenByHand() {
        VdScheduleBean bean = open();
        // A grid component with id mainFooter over vdst; the lookup action below names the same
        // id.
        EditTable grid = new EditTable();
        grid.setId("mainFooter");
        grid.setTableName("vdst");
        SqlTable vdst = bean.getEntity().getData("vdst");
        // enter makes this controller current and returns the previous one, which the finally
        // block restores through release.
        ViewController previous = bean.getController().enter();
        try {
            bean.getTableModel("vdst").triggerTableEvent(grid, TableAction.ActionType.addRow);
            grid.setCellRowid(bean.getTableModel("vdst").getRowId(1));
            grid.setCellColumnName("sourceType");
            // changeCell returns true when the value is accepted; dn chooses delivery notes as the
            // line's source.
            assertTrue(grid.changeCell("dn", false));
            // the line's lookup, as the lookup dialog runs it, and the note picked there
            String lookupType = grid.getCellLookupType(1, "sourceId");
            StParameter notes = new StParameter();
            notes.setStSearch(lookupType);
            notes.setBeId(1L);
            LookupDecorateEvent lookup = new LookupDecorateEvent("mainFooter",
                    new LookupAction(lookupType, "mainFooter", "sourceId", 1, notes), notes);
            // lookupParameter lets the controller add its conditions to notes before the search
            // runs; lookupData then works on the search result kept on the event as its source.
            bean.getController().lookupParameter(lookup);
            lookup.setSource(StLookupLib.getStResult(notes).getResultTable());
            bean.getController().lookupData(lookup);
            SqlTable picked = (SqlTable) lookup.getSource();
            // Only note 3 is seeded, so exactly one row is left.
            assertEquals(1, picked.size());
            grid.setCellColumnName("sourceId");
            grid.setLookupResult(picked);
            // Choosing note 3 is expected to fill the line's customer from the note, customer 2,
            // as the assertions after the block check.
            assertTrue(grid.changeCell(3L, false));
        } finally {
            ViewController.release(previous);
        }
        assertEquals("dn", vdst.getString(1, "sourceType"));
        assertEquals(3L, vdst.getLong(1, "sourceId"));
        assertEquals(2L, vdst.getLong(1, "cusId"));
    }

    @Test
    public void theSalesOrdersWhoseLinesAskForADeliveryAreOffered() {
        VdScheduleBean bean = open();
        StParameter param = new StParameter();
        param.setStSearch("multiso");
        param.setBeId(1L);
        ViewController previous = bean.getController().enter();
        try {
            // The bean builds the header conditions for source oldso while its controller is
            // current, and they are appended to the multiso search.
            param.getAppendConds().addAll(bean.getLookupHeaderConds("oldso", 0L, false, true));
        } finally {
            ViewController.release(previous);
        }
        SqlTable orders = StLookupLib.getStResult(param).getResultTable();
        // Only SO1 has a line with deliveryRequire 1, so SO2 is left out.
        assertEquals(1, orders.size());
        assertEquals("SO1", orders.getString(1, "code"));
    }
}
