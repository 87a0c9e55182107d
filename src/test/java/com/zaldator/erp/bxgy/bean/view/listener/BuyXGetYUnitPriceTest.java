/*
 * Checks that changing a quotation-loaded sales order line's unit from BX to PC reprices the line
 * on a business entity with Buy X Get Y enabled. Setup seeds a per-class database, puts the
 * entity's settings in the cache, runs the flow processor and points the web-service root at a
 * local HTTP server that answers condition searches through MacSearchEJB. The test drives a
 * SalesOrderBean through a ModuleController and an EditTable, so these steps must run in order.
 * Teardown undoes the server, property, cache entry and database.
 */
package com.zaldator.erp.bxgy.bean.view.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.bean.search.SearchEJB;
import com.zaldator.core.ejb.eao.curd.SqlTableCurdEAO;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.config.ConfigUtil;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.util.TestResponses;
import com.zaldator.erp.core.ejb.eao.search.MacSearchEJB;
import com.zaldator.erp.core.share.server.BsFlowProcessor;
import com.zaldator.erp.trdg.bean.TradeFlowsTest;
import com.zaldator.erp.trdg.bean.view.module.SalesOrderBean;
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
 * A sales order's line loaded from a quotation under Buy X Get Y (BuyXGetYViewListener): its unit changed from BX (6
 * pieces) to PC takes the price of a piece, as the order's unit change does without Buy X Get Y.
 */
public class BuyXGetYUnitPriceTest {

    private static final String DB = "erp_test_bxgy_unit";
    private static HttpServer restRoot;

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        TestResponses.install();
        // Price row 11 gives PC a ratio of 1/1, and row 12 gives BX 6/1; the order line's unit
        // columns hold these price row ids.
        CawDs.runUpdate("insert into dept (id, code) values (1, 'BE1'); insert into cur (id, code) values (1, 'HKD');"
                + " insert into befile (id, beId, domCurId, enableBuyXGetY) values (1, 1, 1, 1);"
                + " insert into unit (id, code) values (1, 'PC'), (2, 'BX');"
                + " insert into pro (id, code) values (1, 'P001'); insert into mainqu (id, beId, code, tDate) values (1, 1, 'QU1', '2026-01-05');"
                + " insert into price (id, hId, itemNo, unitId, ratioN, ratioD, effDate, endDate) values"
                + " (11, 1, 1, 1, 1, 1, '2000-01-01', '9999-12-31'), (12, 1, 2, 2, 6, 1, '2000-01-01', '9999-12-31')");
        // Naming lookups made while the bean runs resolve through the naming class of the
        // trade-flow tests.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, TradeFlowsTest.Naming.class.getName());
        // Caches the befile row, with its Buy X Get Y flag, as the global setting of entity 1.
        CawCache.putObject("erp_beGlobalSetting", 1L, CawDs.getSqlResult("select * from befile where beId = 1"));
        ConfigUtil.addProcessorClasses(List.of(BsFlowProcessor.class));
        ConfigUtil.runProcessors(null);
        // the units' ratios, which the screen reads at erp/search/cond/price
        restRoot = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        restRoot.createContext("/erp/rfws/erp/search/cond/", exchange -> {
            MacSearchEJB search = new MacSearchEJB() {
                {
                    search = new SearchEJB();
                    curdEAO = new SqlTableCurdEAO();
                }
            };
            // The last path segment names the search to run, and the request's cond header carries
            // its condition.
            String path = exchange.getRequestURI().getPath();
            Response res = search.wsSearchDataByCond(path.substring(path.lastIndexOf('/') + 1),
                    exchange.getRequestHeaders().getFirst("cond"), 0);
            // The response entity is written as UTF-8 text under the status that the search
            // returned.
            byte[] body = String.valueOf(res.getEntity()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(res.getStatus(), body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        restRoot.start();
        System.setProperty(WsFactory.ROOT_SETTING, "http://127.0.0.1:" + restRoot.getAddress().getPort() + "/erp/rfws");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        restRoot.stop(0);
        System.clearProperty(WsFactory.ROOT_SETTING);
        CawCache.remove("erp_beGlobalSetting", 1L);
        TestDatabase.drop(DB);
    }

    @Test
    public void aLoadedLinesUnitChangeTakesThePriceOfTheNewUnit() {
        // Clears any request state before the user and controller are set up.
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
        // enter returns the controller that was active before, and the finally block gives it back
        // even if an assertion fails.
        ViewController previous = controller.enter();
        try {
            // Adding a row through the table model creates row 1, which the following steps fill
            // in.
            bean.getTableModel("sot").triggerTableEvent(grid, TableAction.ActionType.addRow);
            // 6 + 1 BX at 12.60 as the quotation's line loads it
            SqlTable sot = bean.getMainFooter();
            sot.setValue(1, "sourceType", "oldqu");
            sot.setValue(1, "sourceId", 1L);
            sot.setValue(1, "proId", 1L);
            for (String unit : new String[] {"unitId", "unit1Id", "unit2Id"}) {
                sot.setValue(1, unit, 12L);
            }
            sot.setValue(1, "qty1", 6D);
            sot.setValue(1, "qty2", 1D);
            sot.setValue(1, "qty", 7D);
            sot.setValue(1, "up", 12.6D);
            // Points the grid at row 1's unit1Id cell, so the change below acts on that cell.
            grid.setCellRowid(bean.getTableModel("sot").getRowId(1));
            grid.setCellColumnName("unit1Id");
            // PC picked in the cell's unit lookup
            grid.setLookupResult(CawDs.getSqlResult("select id from price where id = 11"));
            // changeCell must report success, or the repricing below never ran.
            assertTrue(grid.changeCell(11L, false));
            assertEquals(11, sot.getLong(1, "unit1Id"));
            // The BX price of 12.60 covers 6 pieces, so one PC costs 12.60 × 1/6 = 2.10.
            assertEquals(2.1, sot.getDouble(1, "up"), 0);
        } finally {
            // Restores the controller that was active before this test.
            ViewController.release(previous);
        }
    }
}
