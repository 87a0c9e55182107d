/*
 * Drives the sales order, return and invoice screen beans with no web request to check how the VAT
 * listener fills a line's rate, pre-tax amount and tax. setUp creates a test database with two tax
 * codes (SR at 9 %, ZR at 0 %), caches business entity 1's settings, reads the VAT config and runs
 * its initializer. It also starts a local HTTP server that answers formula/exec through FormulaEJB
 * and points the web-service root at it, so the listener's formula calls reach the same JVM. Each
 * test makes a bean, binds a ModuleController, enters it, edits or loads grid rows, and releases
 * the controller in a finally block.
 */
package com.zaldator.erp.ztrdgvat.bean.view.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.ejb.bean.general.formula.FormulaEJB;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.config.ConfigUtil;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.util.TestResponses;
import com.zaldator.erp.core.share.server.BsFlowProcessor;
import com.zaldator.erp.trdg.bean.TradeFlowsTest;
import com.zaldator.erp.trdg.bean.view.module.SalesInvoiceBean;
import com.zaldator.erp.trdg.bean.view.module.SalesOrderBean;
import com.zaldator.erp.trdg.bean.view.module.SalesReturnBean;
import com.zaldator.erp.trdg.bean.view.util.TradeBeanUtil;
import com.zaldator.erp.vat.ejb.eao.bean.VatInitialized;
import com.zaldator.erp.vat.share.server.VatConfigProcessor;
import com.zaldator.erp.vat.share.util.VatUtil;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.rfws.WsFactory;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.ws.rs.core.Response;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A sales order line's tax (the VAT listener of the trading documents, its formulas worked out at formula/exec):
 * the line keeps its typed unit price whether its tax code is picked before or after it, and its rate gives its
 * pre-tax amount and tax; the recalculation does the same for every line. A charge row loaded from a source
 * keeps the source row's tax code and rate. A return's line loaded from a notice's negative line takes its tax
 * positive, as its quantity. A purchase order, whose header holds a customer too, takes purchase
 * tax codes.
 */
public class TaxCodeAfterPriceTest {

    private static final String DB = "erp_test_taxcode";
    private static HttpServer restRoot;

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        TestResponses.install();
        // Both tax codes are effective over a range that covers the tests' transaction dates. The
        // entity's supply setting names code 1 (SR) at 9 %, which is the code the recalculation
        // picks.
        CawDs.runUpdate("insert into dept (id, code) values (1, 'BE1'); insert into cur (id, code) values (1, 'SGD');"
                + " insert into befile (id, beId, domCurId, useVat) values (1, 1, 1, 1);"
                + " insert into taxcode (id, code, vatType, beId) values (1, 'SR', 'supply', 1), (2, 'ZR', 'supply', 1);"
                + " insert into taxcodet (hId, effDate, expDate, taxRate) values (1, '2000-01-01', '9999-12-31', 9),"
                + " (2, '2000-01-01', '9999-12-31', 0);"
                + " insert into betaxsetting (hId, effDate, supTaxCodeId, supTaxRate) values (1, '2000-01-01', 1, 9)");
        // JNDI lookups made by the beans go through the naming factory of TradeFlowsTest.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, TradeFlowsTest.Naming.class.getName());
        // The befile row is cached under beId 1, where the VAT code looks for the entity's useVat.
        CawCache.putObject("erp_beGlobalSetting", 1L, CawDs.getSqlResult("select * from befile where beId = 1"));
        // the VAT settings and the business entity's formulas, as the start reads them
        new VatConfigProcessor().process(null, ConfigUtil.readDocuments(VatConfigProcessor.class.getClassLoader(),
                "/META-INF/vatConfig.xml"));
        new VatInitialized().contextInitialized();
        // Port 0 lets the system pick a free port, and the actual port is read back when the root
        // URL is built.
        restRoot = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        restRoot.createContext("/erp/rfws/formula/exec", exchange -> {
            // The request body is decoded as UTF-8 and passed whole to wsExec, whose status and
            // entity text become the reply.
            Response res = new FormulaEJB().wsExec(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = String.valueOf(res.getEntity()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(res.getStatus(), body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        restRoot.start();
        // The root setting is cleared in tearDown, so later classes do not call a server that has
        // stopped.
        System.setProperty(WsFactory.ROOT_SETTING, "http://127.0.0.1:" + restRoot.getAddress().getPort() + "/erp/rfws");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        restRoot.stop(0);
        System.clearProperty(WsFactory.ROOT_SETTING);
        TestDatabase.drop(DB);
    }

    /**
     * Selects the grid cell by the row's row id in the "sot" table model and types the value as a
     * user would. A false result from changeCell fails the test with the column name as its
     * message. This helper only addresses the "sot" model.
     */
    private static void type(EditTable grid, SalesOrderBean bean, int row, String column, String value) {
        grid.setCellRowid(bean.getTableModel("sot").getRowId(row));
        grid.setCellColumnName(column);
        assertTrue(column, grid.changeCell(value, false));
    }

    /**
     * Compares exactly (delta 0), so the listener's rounding must land on these values.
     */
    private static void assertLine(SqlTable sot, int row, double vatPer, double up, double amt, double preTaxAmt, double taxAmt) {
        assertEquals(vatPer, sot.getDouble(row, "vatPer"), 0);
        assertEquals(up, sot.getDouble(row, "up"), 0);
        assertEquals(amt, sot.getDouble(row, "amt"), 0);
        assertEquals(preTaxAmt, sot.getDouble(row, "preTaxAmt"), 0);
        assertEquals(taxAmt, sot.getDouble(row, "taxAmt"), 0);
    }

    @Test
    public void aLineKeepsItsPriceWhetherItsTaxCodeIsPickedBeforeOrAfter() {
        // Resets the request state kept off a real request so that the screen bean can be built
        // here.
        FacesAssistant.resetOffRequest();
        UserDto user = new UserDto();
        user.setUid(1L);
        CawContext.setUser(user);
        SalesOrderBean bean = new SalesOrderBean();
        ModuleController controller = (ModuleController) ViewController.create(bean,
                Map.of("menuCode", "trdgSalesOrder", "beId", "1"));
        controller.bind(bean);
        EditTable grid = new EditTable();
        grid.setId("mainFooter");
        grid.setTableName("sot");
        SqlTable sot = bean.getEntity().getData("sot");
        // The date falls in the tax rates' effective range, so each tax code resolves to a rate.
        bean.getMainData().setValue(1, "tDate", DateLib.parseDate("2026-06-01"));
        // The returned controller is the one that was active before, and release in the finally
        // block puts it back.
        ViewController previous = controller.enter();
        try {
            // 54.5 a unit at 9 %: 218 for four, of which 18 tax, the code picked first
            bean.getTableModel("sot").triggerTableEvent(grid, TableAction.ActionType.addRow);
            type(grid, bean, 1, "qty", "4");
            type(grid, bean, 1, "taxCodeId", "SR");
            type(grid, bean, 1, "up", "54.5");
            // 4 × 54.5 = 218, and 218 / 1.09 = 200 pre-tax with 18 tax, so the typed price of 54.5
            // stays as it is.
            assertLine(sot, 1, 9, 54.5, 218, 200, 18);
            // and picked after the price
            bean.getTableModel("sot").triggerTableEvent(grid, TableAction.ActionType.addRow);
            type(grid, bean, 2, "qty", "4");
            type(grid, bean, 2, "taxCodeId", "ZR");
            type(grid, bean, 2, "up", "54.5");
            // At ZR's 0 %, all 218 is pre-tax and the tax is 0.
            assertLine(sot, 2, 0, 54.5, 218, 218, 0);
            type(grid, bean, 2, "taxCodeId", "SR");
            // Picking SR after the price keeps the unit price at 54.5 and splits the same 218 into
            // 200 and 18.
            assertLine(sot, 2, 9, 54.5, 218, 200, 18);

            type(grid, bean, 2, "taxCodeId", "ZR");
            assertLine(sot, 2, 0, 54.5, 218, 218, 0);
            // the recalculation takes the business entity's supply tax code again for a product's line
            sot.setValue(2, "sourceType", "pro");
            sot.setValue(2, "proId", 1L);
            controller.actionPerformed(grid, "recalcTax");
            // Code 1 is the entity's supply tax code from betaxsetting, not the line's ZR.
            assertEquals(1, sot.getLong(2, "taxCodeId"));
            assertLine(sot, 2, 9, 54.5, 218, 200, 18);
        } finally {
            ViewController.release(previous);
        }
    }

    @Test
    public void aChargeRowLoadedFromItsSourceKeepsItsTaxCode() {
        FacesAssistant.resetOffRequest();
        UserDto user = new UserDto();
        user.setUid(1L);
        CawContext.setUser(user);
        SalesOrderBean bean = new SalesOrderBean();
        ModuleController controller = (ModuleController) ViewController.create(bean,
                Map.of("menuCode", "trdgSalesOrder", "beId", "1"));
        controller.bind(bean);
        EditTable grid = new EditTable();
        grid.setId("discFooter");
        grid.setTableName("sodisc");
        SqlTable sodisc = bean.getEntity().getData("sodisc");
        bean.getMainData().setValue(1, "tDate", DateLib.parseDate("2026-06-01"));
        ViewController previous = controller.enter();
        try {
            // a charge of 10.9 as assign_disc writes it, its source row (beforeAssignDisc) at 9 %
            bean.getTableModel("sodisc").triggerTableEvent(grid, TableAction.ActionType.addRow);
            // The row is set up as assign_disc writes it, with c_d "charge" and an amount that
            // includes tax.
            sodisc.setValue(1, "c_d", "charge");
            sodisc.setValue(1, "amt", 10.9);
            SqlTable source = new SqlTable();
            source.addField(new SqlTableField("taxCodeId", Long.class));
            source.addField(new SqlTableField("vatPer", Double.class));
            source.addRow();
            source.setValue(1, "taxCodeId", 1L);
            source.setValue(1, "vatPer", 9D);
            // Hands source row 1 to row 1 of sodisc as a lookup result, as the grid does.
            bean.getTableModel("sodisc").assignedLookupData("sodisc", 1, source, 1);
            assertEquals(1, sodisc.getLong(1, "taxCodeId"));
            assertEquals(9, sodisc.getDouble(1, "vatPer"), 0);
            // 10.9 / 1.09 = 10 pre-tax, leaving 0.9 tax.
            assertEquals(10, sodisc.getDouble(1, "preTaxAmt"), 0);
            assertEquals(0.9, sodisc.getDouble(1, "taxAmt"), 0);
        } finally {
            ViewController.release(previous);
        }
    }

    @Test
    public void aReturnsLineFromANoticesNegativeLineTakesItsTaxPositive() {
        FacesAssistant.resetOffRequest();
        SalesReturnBean bean = new SalesReturnBean();
        ModuleController controller = (ModuleController) ViewController.create(bean, Map.of("menuCode", "sret", "beId", "1"));
        controller.bind(bean);
        EditTable grid = new EditTable();
        grid.setId("mainFooter");
        grid.setTableName("srett");
        SqlTable srett = bean.getEntity().getData("srett");
        bean.getMainData().setValue(1, "tDate", DateLib.parseDate("2026-06-01"));
        ViewController previous = controller.enter();
        try {
            // the notice out's line -4 at 54.5 (9 %), its tax worked out for its outstanding -4, loaded as 4
            bean.getTableModel("srett").triggerTableEvent(grid, TableAction.ActionType.addRow);
            // sourceType "aso" marks the line as loaded from a notice, and its own quantity is the
            // positive 4.
            srett.setValue(1, "sourceType", "aso");
            srett.setValue(1, "qty", 4D);
            SqlTable source = new SqlTable();
            for (String field : new String[] {"vatPer", "preTaxUp", "preTaxAmt", "taxAmt", "outQty"}) {
                source.addField(new SqlTableField(field, Double.class));
            }
            source.addField(new SqlTableField("taxCodeId", Long.class));
            source.addRow();
            source.setValue(1, "taxCodeId", 1L);
            source.setValue(1, "vatPer", 9D);
            source.setValue(1, "preTaxUp", 50D);
            source.setValue(1, "preTaxAmt", -200D);
            source.setValue(1, "taxAmt", -18D);
            // The source's amounts are those of its outstanding −4: 4 × 50 = 200 pre-tax and 18
            // tax, both negative.
            source.setValue(1, "outQty", -4D);
            bean.getTableModel("srett").assignedLookupData("srett", 1, source, 1);
            // The loaded line takes the amounts with a positive sign, matching its quantity.
            assertEquals(200, srett.getDouble(1, "preTaxAmt"), 0);
            assertEquals(18, srett.getDouble(1, "taxAmt"), 0);
        } finally {
            ViewController.release(previous);
        }
    }

    @Test
    public void anInvoicesLotLinesFromADeliveryNoteLineTakeEachItsOwnTax() throws Exception {
        // a delivery note's line of 7 at 4.85 (9 %: 31.15 + 2.80) in lots of 4 and 3; the invoice keeps lots on its lines,
        // each with the line's tax code and the amounts of its own quantity
        CawDs.runUpdate("insert into cus (id, code) values (1, 'C001'); insert into pro (id, code) values (1, 'P001');"
                + " insert into maindn (id, beId, code, cusId, curId, rate, status, tDate) values (1, 1, 'DN001', 1, 1, 1, 'Y', '2026-06-01');"
                + " insert into dnt (hId, itemNo, proId, unitId, qty, up, amt, taxCodeId, vatPer, preTaxUp, preTaxAmt, taxAmt, lot, footerKey)"
                + " values (1, 1, 1, 1, 7, 4.85, 33.95, 1, 9, 4.45, 31.15, 2.80, 'a', 'k1');"
                + " insert into dntlot (hId, footerKey, proId, unitId, lotno, lotNoId, qty) values (1, 'k1', 1, 1, 'LA', 51, 4), (1, 'k1', 1, 1, 'LB', 52, 3);"
                + " insert into bsflowsource (beId, module, isInventory) values (1, 'siso', 1);"
                + " insert into mainlotnoconf (id, beId) values (1, 1); insert into lotnoconf (hId, module, useLotnoTable) values (1, 'dn', 1), (1, 'siso', 0)");
        // BsFlowProcessor is registered and run so that the business flow config for the invoice
        // exists before the bean is built.
        ConfigUtil.addProcessorClasses(List.of(BsFlowProcessor.class));
        ConfigUtil.runProcessors(null);
        CawCache.putObject("erp_viewSetting", 1L, CawDs.getSqlResult("select * from bsflowsource"));
        // The lot config is cached as four tables: the header, its lines and two empty ones.
        CawCache.putObject("trdg_lotnoConf", 1L, List.of(CawDs.getSqlResult("select * from mainlotnoconf"), CawDs.getSqlResult("select * from lotnoconf"), new SqlTable(), new SqlTable()));
        // Starts as null because it is only set inside the try block, after the controller is
        // entered.
        ViewController previous = null;
        try {
            FacesAssistant.resetOffRequest();
            SalesInvoiceBean bean = new SalesInvoiceBean();
            ModuleController controller = (ModuleController) ViewController.create(bean, Map.of("menuCode", "siso", "beId", "1"));
            controller.bind(bean);
            EditTable grid = new EditTable();
            grid.setId("mainFooter");
            grid.setTableName("art");
            bean.getMainData().setValue(1, "tDate", DateLib.parseDate("2026-06-01"));
            bean.getMainData().setValue(1, "cusId", 1L);
            previous = controller.enter();
            bean.getTableModel("art").triggerTableEvent(grid, TableAction.ActionType.addRow);
            bean.getMainFooter().setValue(1, "sourceType", "dn");
            SqlTable picked = new SqlTable();
            picked.addField(new SqlTableField("hId", Long.class));
            picked.addField(new SqlTableField("proId", Long.class));
            picked.addField(new SqlTableField("lot", String.class));
            picked.addRow();
            picked.setValue(1, "hId", 1L);
            picked.setValue(1, "proId", 1L);
            // The picked row names the note line by header id, product and lot.
            picked.setValue(1, "lot", "a");
            SqlTable loaded = TradeBeanUtil.load_footer(1, "dnfooter", picked, bean);
            bean.assign_footer(1, grid, loaded);
            // and told to the line's listeners again, as the grid does with a cell's lookup result
            bean.getTableModel("art").assignedLookupData("art", 1, loaded, 1);
            SqlTable art = bean.getMainFooter();
            // The one picked line becomes two invoice lines, one for each lot.
            assertEquals(2, art.size());
            for (int row = 1; row <= 2; row++) {
                assertEquals(1, art.getLong(row, "taxCodeId"));
            }
            // Lot LA gives 4 × 4.85 = 19.40, 19.40 / 1.09 ≈ 17.80 pre-tax and 1.60 tax. Lot LB
            // gives 14.55, ≈ 13.35 and 1.20. Together these are the note's 31.15 and 2.80.
            assertLine(art, 1, 9, 4.85, 19.40, 17.80, 1.60);
            assertLine(art, 2, 9, 4.85, 14.55, 13.35, 1.20);
        } finally {
            ViewController.release(previous);
            // The two cached settings are removed even when an assertion fails, so they do not
            // reach other classes.
            CawCache.remove("erp_viewSetting", 1L);
            CawCache.remove("trdg_lotnoConf", 1L);
        }
    }

    @Test
    public void aPurchaseOrderTakesPurchaseTaxCodes() {
        // The module code alone decides the type: "po" is a purchase module and "oldso" a supply
        // module.
        assertEquals("purchase", VatUtil.getVatModuleType("po"));
        assertEquals("supply", VatUtil.getVatModuleType("oldso"));
    }
}
