/*
 * Seeds one business entity that uses lot numbers, caches its global setting and lot number
 * configuration, and points JNDI at a factory that serves the trading flows plus a vendor portal
 * service. The test then loads one batch row into a purchase invoice and one into a sales invoice,
 * each while its own screen is entered. It checks the line quantity and the lot rows in each
 * invoice's lot table. Both rows carry lots of 5 and 3, 8 in all, which is more than the typed 6
 * or 7, so the lots have to be cut to fit the line.
 */
package com.zaldator.erp.trdg.bean.batchgen;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.erp.trdg.bean.TradeFlowsTest;
import com.zaldator.erp.trdg.bean.view.MacCalcModuleBean;
import com.zaldator.erp.trdg.bean.view.module.PurchaseInvoiceBean;
import com.zaldator.erp.trdg.bean.view.module.SalesInvoiceBean;
import com.zaldator.erp.venrnp.ejb.eao.ext.VenrnPortalEJB;
import com.zaldator.ui.application.FacesAssistant;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A batch generation's row lowered in its grid before Take result: the invoice's line takes the typed quantity, and
 * its lots in the invoice's lot table are cut to it, as the line's quantity change cuts them.
 */
public class BatchGenLotTest {

    /**
     * Name of the database created before the class's test and dropped after it.
     */
    private static final String DB = "erp_test_batchgen_lot";

    /** JNDI of the test: the trading flows' services and the vendor portal's, which a purchase invoice asks on New. */
    public static class Naming implements InitialContextFactory {
        /**
         * Wraps the trading flows' context in a dynamic proxy, so only the vendor portal lookup is
         * answered here and every other call reaches the flows context unchanged.
         */
        @Override
        public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
            Context flows = new TradeFlowsTest.Naming().getInitialContext(environment);
            return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] {Context.class},
                    (proxy, method, args) -> {
                        // A lookup whose name contains venrnPortalEJB gets a fresh VenrnPortalEJB
                        // instance each time; the test is a substring match, so any prefix before
                        // that name is accepted.
                        if (method.getName().equals("lookup") && args[0].toString().contains("venrnPortalEJB")) {
                            return new VenrnPortalEJB();
                        }
                        try {
                            // Reflection wraps whatever the flows context throws in an
                            // InvocationTargetException; rethrowing the cause hands the caller the
                            // original exception, such as a NamingException.
                            return method.invoke(flows, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    });
        }
    }

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        // useLotno 1 on the befile row, and useLotnoTable 1 on the lotnoconf rows for modules pi
        // and siso, turn on lot tables for the two invoices opened below, whose menu codes match
        // those modules. Price row 11 gives product 1 unit PC at a ratio of 1/1.
        CawDs.runUpdate("insert into dept (id, code) values (1, 'BE1'); insert into cur (id, code) values (1, 'HKD');"
                + " insert into befile (id, beId, domCurId, useLotno) values (1, 1, 1, 1);"
                + " insert into unit (id, code) values (1, 'PC'); insert into pro (id, code) values (1, 'P001');"
                + " insert into price (id, hId, itemNo, unitId, ratioN, ratioD, basicUnit) values (11, 1, 1, 1, 1, 1, 1);"
                + " insert into mainlotnoconf (id, beId) values (1, 1);"
                + " insert into lotnoconf (hId, module, useLotnoTable) values (1, 'pi', 1), (1, 'siso', 1)");
        CawCache.putObject("erp_beGlobalSetting", 1L, CawDs.getSqlResult("select * from befile where beId = 1"));
        // The lot number configuration is cached as a list of four tables: the main configuration,
        // the per-module configuration, then two empty tables.
        CawCache.putObject("trdg_lotnoConf", 1L, List.of(CawDs.getSqlResult("select * from mainlotnoconf"),
                CawDs.getSqlResult("select * from lotnoconf"), new SqlTable(), new SqlTable()));
        // Any later new InitialContext takes its factory from this system property, so lookups go
        // through Naming.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, Naming.class.getName());
        UserDto user = new UserDto();
        user.setUid(1L);
        CawContext.setUser(user);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // Removes the cache entries put in setUp so they do not outlive the database dropped
        // below.
        CawCache.remove("erp_beGlobalSetting", 1L);
        CawCache.remove("trdg_lotnoConf", 1L);
        TestDatabase.drop(DB);
    }

    /** A batch row of a source line in lots of 5 and 3, its quantity typed as qty, as Take result hands it on. */
    private static SqlTable batchRow(String sourceType, double qty) {
        SqlTable lots = new SqlTable();
        for (String field : new String[] {"lotno", "footerKey"}) {
            lots.addField(new SqlTableField(field, String.class));
        }
        for (String field : new String[] {"proId", "unitId", "locId", "newLotno"}) {
            lots.addField(new SqlTableField(field, Long.class));
        }
        lots.addField(new SqlTableField("qty", Double.class));
        // Two lots with the same footerKey k1: LA of 5 and LB of 3, 8 in all. For a typed 6, the
        // expected cut keeps LA whole and leaves 6 − 5 = 1 on LB; for 7, it leaves 2.
        for (Object[] lot : new Object[][] {{"LA", 5d}, {"LB", 3d}}) {
            int row = lots.addRow();
            lots.setValue(row, "lotno", lot[0]);
            lots.setValue(row, "footerKey", "k1");
            lots.setValue(row, "proId", 1L);
            // unitId holds 11, the id of the price row seeded for product 1, on both the lots and
            // the row.
            lots.setValue(row, "unitId", 11L);
            lots.setValue(row, "qty", lot[1]);
        }
        SqlTable rows = new SqlTable();
        for (String field : new String[] {"sourceType", "lot", "sourceLot", "lotnoTableStr"}) {
            rows.addField(new SqlTableField(field, String.class));
        }
        for (String field : new String[] {"sourceId", "proId", "unitId", "curId"}) {
            rows.addField(new SqlTableField(field, Long.class));
        }
        rows.addField(new SqlTableField("qty", Double.class));
        // SqlTable rows are numbered from 1, so the one row added here is row 1.
        rows.addRow();
        rows.setValue(1, "sourceType", sourceType);
        // lot and sourceLot are empty; the lots reach the bean only as the JSON text in
        // lotnoTableStr.
        rows.setValue(1, "lot", "");
        rows.setValue(1, "sourceLot", "");
        rows.setValue(1, "lotnoTableStr", JSON.toJSONString(lots));
        rows.setValue(1, "proId", 1L);
        rows.setValue(1, "unitId", 11L);
        rows.setValue(1, "curId", 1L);
        rows.setValue(1, "qty", qty);
        return rows;
    }

    /**
     * Checks that the lot table has exactly one row per expected quantity, that the quantities
     * match in order with no tolerance, and that each lot's footerKey equals that of footer row 1,
     * which ties every lot to the single line.
     */
    private static void assertLots(MacCalcModuleBean bean, String lotTable, double... qtys) {
        SqlTable lots = bean.getEntity().getData(lotTable);
        assertEquals(qtys.length, lots.size());
        for (int rec = 1; rec <= qtys.length; rec++) {
            assertEquals(qtys[rec - 1], lots.getDouble(rec, "qty"), 0);
            assertEquals(bean.getMainFooter().getValueStr(1, "footerKey"), lots.getValueStr(rec, "footerKey"));
        }
    }

    @Test
    public void aLoweredRowsLotsAreCutToItsQuantity() {
        FacesAssistant.resetOffRequest();
        PurchaseInvoiceBean pi = new PurchaseInvoiceBean();
        SalesInvoiceBean si = new SalesInvoiceBean();
        // menuCode pi and siso are the modules given lot tables in setUp; beId 1 is the seeded
        // business entity.
        ModuleController piScreen = (ModuleController) ViewController.create(pi, Map.of("menuCode", "pi", "beId", "1"));
        piScreen.bind(pi);
        ModuleController siScreen = (ModuleController) ViewController.create(si, Map.of("menuCode", "siso", "beId", "1"));
        siScreen.bind(si);
        // enter makes this screen current and returns the one it replaced. release in finally
        // restores that screen even if the load throws, so the sales invoice load does not run
        // under the purchase invoice screen.
        ViewController previous = piScreen.enter();
        try {
            // sourceType an with a typed 6 on the purchase invoice; dn with 7 on the sales
            // invoice.
            pi.loadBatchGenData(batchRow("an", 6), new JSONObject());
        } finally {
            ViewController.release(previous);
        }
        previous = siScreen.enter();
        try {
            si.loadBatchGenData(batchRow("dn", 7), new JSONObject());
        } finally {
            ViewController.release(previous);
        }
        // The line takes the typed quantity, not the lots' total of 8; its lots are then 5 and 1
        // in aptlot, and 5 and 2 in artlot.
        assertEquals(6, pi.getMainFooter().getDouble(1, "qty"), 0);
        assertLots(pi, "aptlot", 5, 1);
        assertEquals(7, si.getMainFooter().getDouble(1, "qty"), 0);
        assertLots(si, "artlot", 5, 2);
    }
}
