/*
 * Runs JUnit 4 tests of how trading documents take their lines from other documents through their
 * business flows, against a test database built once for the class. The one-time setup creates the
 * database and seed rows, runs the flow processor, fills the flow reference cache and installs a
 * JNDI factory and a context user. The tests then either drive a screen bean or call services and
 * stored procedures directly. A screen-driven test creates and binds a ModuleController, enters it
 * and releases the previous controller in a finally block. Many tests insert their own rows and
 * delete them afterwards, so the seeded delivery note 1, quotation 1 and product rows stay as the
 * other tests expect.
 */
package com.zaldator.erp.trdg.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.ScreenView;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.bean.search.SearchEJB;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.core.ejb.eao.curd.SeCreateParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.curd.SqlEntityEAO;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.cache.CawCacheEntryFactory;
import com.zaldator.core.server.config.ConfigUtil;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.erp.core.ejb.checker.MySaveChecker;
import com.zaldator.erp.core.ejb.eao.bean.ErpConfigurationEJB;
import com.zaldator.erp.core.ejb.eao.bean.ProEJB;
import com.zaldator.erp.core.ejb.eao.search.slave.CusSearchSlave;
import com.zaldator.erp.core.ejb.eao.search.slave.LocSearchSlave;
import com.zaldator.erp.consign.bean.view.module.ConsignmentOrderBean;
import com.zaldator.erp.consign.ejb.eao.bean.ConsignEJB;
import com.zaldator.erp.consign.ejb.util.ConsignGenBsFlowRecoredUtil;
import com.zaldator.erp.core.share.server.BsFlowProcessor;
import com.zaldator.erp.sggst.ejb.eao.bean.SgGstCommonEJB;
import com.zaldator.erp.trdg.bean.view.module.DeliveryNoteBean;
import com.zaldator.erp.trdg.bean.view.module.SalesInvoiceBean;
import com.zaldator.erp.trdg.bean.view.module.SalesReturnBean;
import com.zaldator.erp.trdg.bean.view.util.TradeBeanUtil;
import com.zaldator.erp.trdg.ejb.checker.TradeExtDataChecker;
import com.zaldator.erp.trdg.ejb.cluster.TradingCacheLib;
import com.zaldator.erp.trdg.ejb.checker.TradeModuleChecker;
import com.zaldator.erp.trdg.ejb.eao.bean.QcEJB;
import com.zaldator.erp.trdg.ejb.eao.bean.RefCodeEJB;
import com.zaldator.erp.trdg.ejb.eao.bean.SalesEJB;
import com.zaldator.erp.trdg.ejb.eao.bean.StockEJB;
import com.zaldator.erp.trdg.ejb.eao.bean.search.slave.ProSearchSlave;
import com.zaldator.erp.trdg.ejb.util.bsflow.TrdgGenBsFlowRecoredUtil;
import com.zaldator.erp.trdg.share.util.BsFlowUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.config.LookupAction;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/**
 * The documents whose lines come through their flows of META-INF/bsflow.xml, as BsFlowProcessor reads it at the start:
 * a sales return's lines take their products and a delivery note's lines under the lookup types SalesReturnBean names,
 * and what a return took of a line is no longer outstanding (calc_outstand); a sales invoice's line picked from a delivery
 * note takes the line's product, not its id; the stock documents take stock products;
 * a sales quotation's product lines pass the flow check of its save and a sales order finds the quotation; a product's
 * availability (stock/viewAvailLvl) takes the availability types of its business entity; a return loaded from a delivery
 * note saves again; a consignment order's line takes its product's lot flags; a consignment return's line saved through its
 * flow takes its delivery's line with its price and amount, from where the delivery took it; a delivery note's line saved
 * through its flow that names its lot by its id gets its lot row with the lot's number; a product's stock by location
 * (stock/viewLocLvl) lists each location's quantity.
 */
public class TradeFlowsTest {

    /**
     * Name of the database the class creates before its tests and drops after them; every CawDs
     * call in the tests runs while it exists.
     */
    private static final String DB = "erp_test_trade_flows";

    /** JNDI of the test: the sales order screen's services and the sales service that loads a source's lines. */
    public static class Naming implements InitialContextFactory {
        /**
         * Wraps the context of SalesOrderScreenTest.Naming in a dynamic proxy that implements
         * Context. A lookup whose name matches one of the service names below gets a new instance
         * built on that call, so two lookups never share a service object. Every other call,
         * including lookups of unmatched names, goes to the wrapped context.
         */
        @Override
        public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
            // The wrapped context is built once per getInitialContext call from the same
            // environment, so unmatched lookups resolve exactly as in the sales order screen
            // tests.
            Context orders = new SalesOrderScreenTest.Naming().getInitialContext(environment);
            return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] {Context.class},
                    (proxy, method, args) -> {
                        // The checks run in order and the first match wins. All but the
                        // CusSearchSlave check match a substring anywhere in the name, so a name
                        // containing both SalesEJB and ConsignEJB would get a SalesEJB.
                        if (method.getName().equals("lookup") && args[0].toString().contains("SalesEJB")) {
                            return new SalesEJB();
                        }
                        if (method.getName().equals("lookup") && args[0].toString().contains("ConsignEJB")) {
                            return new ConsignEJB();
                        }
                        if (method.getName().equals("lookup") && args[0].toString().contains("LocSearchSlave")) {
                            return new LocSearchSlave();
                        }
                        // Only CusSearchSlave is matched on a full prefix: only names that start
                        // with this module path and the '!' get this instance, and any other
                        // CusSearchSlave name falls through to the wrapped context.
                        if (method.getName().equals("lookup") && args[0].toString().startsWith("java:module/ce01_core/CusSearchSlave!")) {
                            return new CusSearchSlave();
                        }
                        if (method.getName().equals("lookup") && args[0].toString().contains("ProSearchSlave")) {
                            return new ProSearchSlave();
                        }
                        if (method.getName().equals("lookup") && args[0].toString().contains("RefCodeEJB")) {
                            return new RefCodeEJB();
                        }
                        if (method.getName().equals("lookup") && args[0].toString().contains("SqlEntityEAO")) {
                            return new SqlEntityEAO();
                        }
                        if (method.getName().equals("lookup") && args[0].toString().contains("SgGstCommonEJB")) {
                            return new SgGstCommonEJB();
                        }
                        // Method.invoke wraps whatever the wrapped context throws in
                        // InvocationTargetException. Rethrowing the cause lets callers see the
                        // NamingException or runtime exception itself, since a proxy handler may
                        // throw a declared or unchecked exception unchanged.
                        try {
                            return method.invoke(orders, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    });
        }
    }

    /**
     * Runs once before any test. The seed rows are the shared fixture: business entity 1, currency
     * 1, customer 1 and products 1 and 2. Delivery note 1 has a product 1 line of 3 (footerKey k1)
     * and a product 2 line of 2 (footerKey k2), both with an empty lot. Quotation 1 has one
     * product line. Flow type 1 has a single flow row that leads from oldqu to oldso.
     */
    @BeforeClass
    public static void createDatabase() throws Exception {
        TestDatabase.create(DB);
        // All seed statements go in one runUpdate string separated by semicolons. The ids are
        // fixed so that the tests can name them directly in their own inserts and queries.
        CawDs.runUpdate("insert into dept (id, code) values (1, 'BE1');"
                + " insert into cur (id, code) values (1, 'HKD');"
                + " insert into befile (id, beId, domCurId) values (1, 1, 1);"
                + " insert into cus (id, code) values (1, 'C001');"
                + " insert into pro (id, code, `desc`) values (1, 'P001', 'Product one'), (2, 'P002', 'Product two');"
                + " insert into maindn (id, beId, code, cusId, curId, rate, status, tDate) values (1, 1, 'DN001', 1, 1, 1, 'Y', '2026-01-05');"
                + " insert into dnt (hId, itemNo, proId, unitId, qty, up, lot, footerKey) values (1, 1, 1, 1, 3, 12, '', 'k1'), (1, 2, 2, 2, 2, 20, '', 'k2');"
                + " insert into mainqu (id, beId, code, cusId, curId, flowTypeId, status, tDate, expDate) values (1, 1, 'QU001', 1, 1, 1, 'Y', '2026-01-05', '2026-12-31');"
                + " insert into qut (hId, itemNo, proId, qty, lot, sourceType) values (1, 1, 1, 2, '', 'pro');"
                + " insert into flowtype (id, code) values (1, 'FT1');"
                + " insert into bsflow (hId, srcModuleName, tarModuleName) values (1, 'oldqu', 'oldso')");
        // Registers BsFlowProcessor and runs the registered processors, which reads the flow
        // configuration. This must happen before the reflective call below, because that call
        // builds its references from the flows.
        ConfigUtil.addProcessorClasses(List.of(BsFlowProcessor.class));
        ConfigUtil.runProcessors(null);
        // the start's references of the business flows, which a document's save checks its loaded lines against
        Method references = ErpConfigurationEJB.class.getDeclaredMethod("addFkCheckCacheFromBsFlow");
        // getDeclaredMethod with setAccessible(true) calls the method with access checks turned
        // off, on a fresh ErpConfigurationEJB. An exception inside the method reaches here wrapped
        // in InvocationTargetException and fails the setup of the whole class.
        references.setAccessible(true);
        references.invoke(new ErpConfigurationEJB());
        // From here on, every new InitialContext built without its own factory setting comes from
        // Naming, since JNDI falls back to this system property. Beans and services created in the
        // tests therefore get the instances Naming maps.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, Naming.class.getName());
        // Any code that reads the user from CawContext sees uid 1 for the rest of the class.
        UserDto user = new UserDto();
        user.setUid(1L);
        CawContext.setUser(user);
    }

    /**
     * Runs once after all tests and drops the database, which also discards any rows the tests
     * left in it.
     */
    @AfterClass
    public static void dropDatabase() throws Exception {
        TestDatabase.drop(DB);
    }

    /**
     * Drives the return screen the way a session would. It creates the controller for menu sret
     * and entity 1 and binds the bean. Later it enters the controller, keeping the one that was
     * current, and releases back to that one in finally so that later tests start from it.
     */
    @Test
    public void aSalesReturnTakesADeliveryNotesLinesThroughItsFlow() {
        FacesAssistant.resetOffRequest();
        SalesReturnBean bean = new SalesReturnBean();
        ModuleController controller = (ModuleController) ViewController.create(bean, Map.of("menuCode", "sret", "beId", "1"));
        controller.bind(bean);
        // the lookup types the bean loads a picked product and a source's lines for
        assertEquals("approvedSalesPro", bean.getSourceKeyLookupType("pro"));
        assertEquals("multidn", bean.getSourceTranLookupType("dn"));
        assertEquals("dnfooter", bean.getSourceKeyLookupType("dn"));

        // The grid named mainFooter for table srett is the component the addRow event is raised
        // on; only its id and table name are set.
        EditTable grid = new EditTable();
        grid.setId("mainFooter");
        grid.setTableName("srett");
        ViewController previous = controller.enter();
        try {
            bean.getTableModel("srett").triggerTableEvent(grid, TableAction.ActionType.addRow);
            bean.getMainFooter().setValue(1, "sourceType", "dn");
            // the delivery note's lines picked in the line lookup (dnfooter)
            SqlTable picked = new SqlTable();
            picked.addField(new SqlTableField("hId", Long.class));
            picked.addField(new SqlTableField("proId", Long.class));
            picked.addField(new SqlTableField("lot", String.class));
            // Both lines of seeded note 1 are picked, each keyed by the note id, the product and
            // the empty lot the lines were seeded with.
            for (long proId : new long[] {1, 2}) {
                int row = picked.addRow();
                picked.setValue(row, "hId", 1L);
                picked.setValue(row, "proId", proId);
                picked.setValue(row, "lot", "");
            }
            // load_footer for row 1 with the dn line lookup type returns one line per picked row.
            // The quantities are the seeded 3 and 2 because no saved return takes from note 1
            // while this runs.
            SqlTable lines = TradeBeanUtil.load_footer(1, bean.getSourceKeyLookupType("dn"), picked, bean);
            assertNotNull(lines);
            assertEquals(2, lines.size());
            // orderId carries the source note's id, 1, which is the hId of the picked rows.
            assertEquals(1L, lines.getLong(1, "orderId"));
            assertEquals(3, lines.getDouble(1, "qty"), 0);
            assertEquals(2, lines.getDouble(2, "qty"), 0);
        } finally {
            ViewController.release(previous);
        }
    }

    /**
     * Note 2 and its line with id 7 are added inside the test and removed in finally, so seeded
     * note 1 is left as the other tests expect it.
     */
    @Test
    public void aSalesInvoiceTakesTheProductOfThePickedDeliveryNoteLine() throws Exception {
        // a delivery note line whose id (7) is not its product's (1)
        CawDs.runUpdate("insert into maindn (id, beId, code, cusId, curId, rate, status, tDate) values (2, 1, 'DN002', 1, 1, 1, 'Y', '2026-01-06');"
                + " insert into dnt (id, hId, itemNo, proId, unitId, qty, up, lot, footerKey) values (7, 2, 1, 1, 1, 3, 12, '', 'k7')");
        FacesAssistant.resetOffRequest();
        SalesInvoiceBean bean = new SalesInvoiceBean();
        ModuleController controller = (ModuleController) ViewController.create(bean, Map.of("menuCode", "siso", "beId", "1"));
        controller.bind(bean);
        EditTable grid = new EditTable();
        grid.setId("mainFooter");
        grid.setTableName("art");
        ViewController previous = controller.enter();
        try {
            bean.getTableModel("art").triggerTableEvent(grid, TableAction.ActionType.addRow);
            bean.getMainFooter().setValue(1, "sourceType", "dn");
            // the line as the line lookup (dnfooter) picks it: its id, also as st_id, its order, product and lot
            SqlTable picked = new SqlTable();
            for (String field : new String[] {"id", "st_id", "hId", "proId"}) {
                picked.addField(new SqlTableField(field, Long.class));
            }
            picked.addField(new SqlTableField("lot", String.class));
            picked.addRow();
            picked.setValue(1, "id", 7L);
            picked.setValue(1, "st_id", 7L);
            picked.setValue(1, "hId", 2L);
            picked.setValue(1, "proId", 1L);
            picked.setValue(1, "lot", "");
            // The event names the lookup field mainFooter_proId_lookupType and carries the
            // dnfooter action with the picked rows as its source. After lookupData, the event's
            // source is read back as the table the invoice line was built from.
            LookupDecorateEvent event = new LookupDecorateEvent("mainFooter_proId_lookupType",
                    new LookupAction("dnfooter", "mainFooter_proId_lookupType", "", 1, new StParameter()), picked);
            bean.lookupData(event);
            // the invoice line takes st_id as its product (SalesInvoiceBean.assign_footer)
            SqlTable lines = (SqlTable) event.getSource();
            // st_id went in as 7, the line id, and comes back as 1, the product. outQty is the
            // line's full 3 because nothing has invoiced note 2.
            assertEquals(1L, lines.getLong(1, "st_id"));
            assertEquals(3, lines.getDouble(1, "outQty"), 0);
        } finally {
            ViewController.release(previous);
            // Lines are deleted before their header, and this runs even when an assertion fails.
            CawDs.runUpdate("delete from dnt where hId = 2; delete from maindn where id = 2");
        }
    }

    @Test
    public void whatAReturnTookOfALineIsNoLongerOutstanding() throws Exception {
        assertEquals(3, outstanding(0), 0);
        // Return 9 takes all 3 of product 1 from note 1 with the same empty lot. Any other return
        // therefore sees 3 - 3 = 0 outstanding.
        CawDs.runUpdate("insert into mainsret (id, beId, code, status) values (9, 1, 'SR009', 'Y');"
                + " insert into srett (hId, itemNo, proId, qty, sourceType, sourceId, sourceLot) values (9, 1, 1, 3, 'dn', 1, '')");
        try {
            assertEquals(0, outstanding(0), 0);
            // the return itself, reopened, still sees its own lines as outstanding
            assertEquals(3, outstanding(9), 0);
        } finally {
            // Removes the return so the seeded note line is again fully outstanding for the other
            // tests.
            CawDs.runUpdate("delete from srett where hId = 9; delete from mainsret where id = 9");
        }
    }

    @Test
    public void whatAnInvoiceTookIsNoLongerOutstandingAndAProductGivesItsVendor() throws Exception {
        // Invoice line of header 9 takes 2 of product 1 from note 1, leaving 3 - 2 = 1 for the
        // siso module. The proco row gives product 1, in entity 1, vendor 4 and attribute pur.
        CawDs.runUpdate("insert into art (hId, itemNo, proId, qty, sourceType, sourceId, sourceLot) values (9, 1, 1, 2, 'dn', 1, '');"
                + " insert into proco (hId, beId, venId, attrib) values (1, 1, 4, 'pur')");
        try {
            assertEquals(1, CawDs.getSqlResult("select calc_outstand(1, 'siso', 0, 'dn', 1, 1, '') as qty").getDouble(1, "qty"), 0);
            // info_pro receives the products as a values list inside a string, '(`proId`) values
            // (1)', and its first result row carries the product's proco vendor and attribute.
            SqlTable info = CawDs.getSqlResult("call info_pro(1, 0, '(`proId`) values (1)')");
            assertEquals(4, info.getLong(1, "venId"));
            assertEquals("pur", info.getValueStr(1, "attrib"));
        } finally {
            CawDs.runUpdate("delete from art where hId = 9; delete from proco where hId = 1");
        }
    }

    @Test
    public void whatAFollowerTookInAnotherUnitCountsInTheSourceLinesUnit() throws Exception {
        // Price rows 91 and 92 define two units of product 1 with ratios 1/1 and 6/1. The seeded
        // line's unitId is switched to row 91, and the invoice line takes 0.25 in row 92.
        CawDs.runUpdate("insert into price (id, hId, unitId, ratioN, ratioD) values (91, 1, 1, 1, 1), (92, 1, 2, 6, 1);"
                + " update dnt set unitId = 91 where hId = 1 and proId = 1;"
                + " insert into art (hId, itemNo, proId, unitId, qty, sourceType, sourceId, sourceLot) values (9, 1, 1, 92, 0.25, 'dn', 1, '')");
        try {
            // a quarter of a box of 6 is 1.5 of the note's 3 pieces
            assertEquals(1.5, CawDs.getSqlResult("select calc_outstand(1, 'siso', 0, 'dn', 1, 1, '') as qty").getDouble(1, "qty"), 0);
            // trdg_load_footer, given the note, product and lot as a values list with its quotes
            // doubled, returns outQty 1.5 in its first table. The loaded line therefore agrees
            // with calc_outstand.
            assertEquals(1.5, CawDs.getSqlResults("call trdg_load_footer('dn', 'siso', '(`orderId`,`proId`,`lot`) values (1,1,'''')', 0, 0, 'sales')")
                    .get(0).getDouble(1, "outQty"), 0);
        } finally {
            // Restores unitId 1 on the seeded line so later tests see it in its original unit.
            CawDs.runUpdate("delete from art where hId = 9; delete from price where id in (91, 92); update dnt set unitId = 1 where hId = 1 and proId = 1");
        }
    }

    @Test
    public void aDeliveryNoteThatWentOverItsOrderIsInvoicedInFull() throws Exception {
        // entity 2: order 8 of 10, its delivery note 8 of 12; an invoice of the note counts nothing as invoiced before it
        CawDs.runUpdate("insert into mainso (id, beId, code, status) values (8, 2, 'SO008', 'Y');"
                + " insert into sot (hId, itemNo, proId, qty, lot) values (8, 1, 2, 10, 's8');"
                + " insert into maindn (id, beId, code, status) values (8, 2, 'DN008', 'Y');"
                + " insert into dnt (hId, itemNo, proId, qty, lot, sourceType, sourceId, sourceLot) values (8, 1, 2, 12, 'd8', 'oldso', 8, 's8')");
        // The values list sits inside the call's quoted argument, so its own quotes are doubled:
        // ''dn'' reaches the procedure as 'dn'.
        String bill = "call l_si_bill(2, 0, '(`sourceId`,`sourceType`,`sourceLot`,`proId`) values (8,''dn'',''d8'',2)')";
        try {
            // artQtyApv reads 0 here, even though note 8 delivered 12 against order 8's line of
            // 10.
            assertEquals(0, CawDs.getSqlResults(bill).get(0).getDouble(1, "artQtyApv"), 0);
            // 3 invoiced straight from the order leave the note 9
            CawDs.runUpdate("insert into maintar (id, beId, code, status) values (8, 2, 'SI008', 'Y');"
                    + " insert into art (hId, itemNo, proId, qty, lot, sourceType, sourceId, sourceLot) values (8, 1, 2, 3, 'i8', 'oldso', 8, 's8')");
            // artQtyApv becomes 3: the invoice line from order 8 lot s8 counts against the note
            // line that came from that same order line.
            assertEquals(3, CawDs.getSqlResults(bill).get(0).getDouble(1, "artQtyApv"), 0);
        } finally {
            // Deletes followers before their sources and lines before their headers, so no row is
            // left pointing at a removed one.
            CawDs.runUpdate("delete from art where hId = 8; delete from maintar where id = 8; delete from dnt where hId = 8;"
                    + " delete from maindn where id = 8; delete from sot where hId = 8; delete from mainso where id = 8");
        }
    }

    @Test
    public void aReturnFromAnInvoiceLoadedFromADeliveryNoteTakesTheNotesLots() throws Exception {
        // Invoice 9's line, footerKey i1, came from note 1 with an empty source lot. Note line k1
        // gets two lot rows, LA of 2 and LB of 1, which sum to the line's 3.
        CawDs.runUpdate("insert into maintar (id, beId, code, cusId, curId) values (9, 1, 'SI009', 1, 1);"
                + " insert into art (hId, itemNo, proId, qty, lot, footerKey, sourceType, sourceId, sourceLot) values (9, 1, 1, 3, 'a', 'i1', 'dn', 1, '');"
                + " insert into dntlot (hId, footerKey, proId, unitId, lotno, lotNoId, qty) values (1, 'k1', 1, 1, 'LA', 51, 2), (1, 'k1', 1, 1, 'LB', 52, 1)");
        try {
            // get_si is called for the invoice line for a sret target, and its fifth result table
            // (index 4) holds that line's lot rows.
            SqlTable lots = CawDs.getSqlResults("call get_si(1, 1, '(`orderId`,`proId`,`lot`) values (9,1,''a'')', 0, 0, '', 0, 'sret', 1, 0)").get(4);
            // the note's lots as the invoice line's, by which the return's line finds them
            assertEquals(2, lots.size());
            // Row order is not assumed: each row's expected text is chosen by its lotNoId. Row 51
            // must read '9 i1 LA 2.0' and row 52 '9 i1 LB 1.0', that is, the note's lots
            // relabelled with the invoice's id and footerKey.
            for (int row = 1; row <= 2; row++) {
                assertEquals("9 i1 " + (lots.getLong(row, "lotNoId") == 51 ? "LA 2.0" : "LB 1.0"), lots.getValueStr(row, "orderId") + " "
                        + lots.getValueStr(row, "footerKey") + " " + lots.getValueStr(row, "lotno") + " " + lots.getDouble(row, "qty"));
            }
        } finally {
            // The dntlot rows of note 1 are removed too, so the seeded note has no lot rows for
            // later tests.
            CawDs.runUpdate("delete from art where hId = 9; delete from maintar where id = 9; delete from dntlot where hId = 1");
        }
    }

    /**
     * Passes, in order, 1, the target module sret, the return's own id (0 for a new one), source
     * type dn, source id 1, product 1 and an empty lot. tranId is a long concatenated into the
     * SQL, so only a number can reach it.
     */
    private static double outstanding(long tranId) {
        return CawDs.getSqlResult("select calc_outstand(1, 'sret', " + tranId + ", 'dn', 1, 1, '') as qty").getDouble(1, "qty");
    }

    /** A delivery note whose customer is changed drops every line's reference code, its last line's too (assign_cus). */
    @Test
    public void aDeliveryNotesNewCustomerClearsEveryLinesReferenceCode() {
        FacesAssistant.resetOffRequest();
        DeliveryNoteBean bean = new DeliveryNoteBean();
        ModuleController controller = (ModuleController) ViewController.create(bean, Map.of("menuCode", "dn", "beId", "1"));
        controller.bind(bean);
        EditTable grid = new EditTable();
        grid.setId("mainFooter");
        grid.setTableName("dnt");
        ViewController previous = controller.enter();
        try {
            // Two rows are added so that both the first line and the last line are checked.
            bean.getTableModel("dnt").triggerTableEvent(grid, TableAction.ActionType.addRow);
            bean.getTableModel("dnt").triggerTableEvent(grid, TableAction.ActionType.addRow);
            bean.getMainFooter().setValue(1, "refCode", "R1");
            bean.getMainFooter().setValue(2, "refCode", "R2");
            // oldCusId 2 against the header's cusId 1 is the case of a changed customer, in which
            // assign_cus clears the lines.
            bean.setVariable("oldCusId", 2L);
            bean.getMainData().setValue(1, "cusId", 1L);
            bean.assign_cus();
            assertEquals("", bean.getMainFooter().getValueStr(1, "refCode"));
            assertEquals("", bean.getMainFooter().getValueStr(2, "refCode"));
        } finally {
            ViewController.release(previous);
        }
    }

    @Test
    public void aPurchaseOrderPricesTheLinesItLoadsFromASalesOrderByItsOrigin() {
        // the flow item's useOrigin, also the default of a flow type's oldso -> po row (BsFlowBean); a delivery note
        // keeps the order's price
        assertTrue(TradeUtil.needUsePriceOrigin("po", "oldso", 0, 0));
        assertFalse(TradeUtil.needUsePriceOrigin("dn", "oldso", 0, 0));
    }

    @Test
    public void aGoodsReceiptTakesANoticesLinesWithTheNoticeAndTheOrderTheyCameFrom() throws Exception {
        // Line lookup types are keyed by the target and the source module: a receipt (an) from a
        // notice (asi) uses asifooter, and a delivery note (dn) from aso uses asofooter.
        assertEquals("asifooter", BsFlowUtil.getSourceKeyLookupType("an", "asi"));
        assertEquals("asofooter", BsFlowUtil.getSourceKeyLookupType("dn", "aso"));
        // notice in 5's line, loaded from purchase order 6's line p1
        CawDs.runUpdate("insert into mainasi (id, beId, code, asnRefType, asnRefId, curId, rate, status, tDate) values (5, 1, 'ASI005', 'ven', 4, 1, 1, 'Y', '2026-01-07');"
                + " insert into asit (hId, itemNo, proId, unitId, qty, lot, footerKey, sourceType, sourceId, sourceLot) values (5, 1, 2, 2, 4, 'n1', 'a1', 'po', 6, 'p1')");
        SqlTable picked = new SqlTable();
        picked.addField(new SqlTableField("hId", Long.class));
        picked.addField(new SqlTableField("proId", Long.class));
        picked.addField(new SqlTableField("lot", String.class));
        picked.addRow();
        picked.setValue(1, "hId", 5L);
        picked.setValue(1, "proId", 2L);
        picked.setValue(1, "lot", "n1");
        // The first result table of getQcFooter holds the loaded lines. The notice line keeps the
        // notice itself (asnId 5, asnLot n1) and the order behind it (poId 6, poLot p1).
        SqlTable line = new QcEJB().getQcFooter(1, 0, "asifooter", picked, "2026-01-08", "ven", 4, 0, "an", 0).get(0);
        assertEquals(5L, line.getLong(1, "asnId"));
        assertEquals("n1", line.getValueStr(1, "asnLot"));
        assertEquals(6L, line.getLong(1, "poId"));
        assertEquals("p1", line.getValueStr(1, "poLot"));
        // a GRN that took the line's 4 leaves nothing of it to load
        CawDs.runUpdate("insert into ant (hId, itemNo, proId, unitId, qty, lot, sourceType, sourceId, sourceLot, poId, poLot) values (8, 1, 2, 2, 4, 'g1', 'asi', 5, 'n1', 6, 'p1');"
                + " insert into mainpo (id, beId, code, venId, curId, rate, status, tDate) values (6, 1, 'PO006', 4, 1, 1, 'Y', '2026-01-06');"
                + " insert into pot (hId, itemNo, proId, unitId, qty, lot) values (6, 1, 2, 2, 7, 'p1')");
        // The same lookup now returns an empty first table, because 4 - 4 = 0 remains on the
        // notice line.
        assertEquals(0, new QcEJB().getQcFooter(1, 0, "asifooter", picked, "2026-01-08", "ven", 4, 0, "an", 0).get(0).size());
        // and the order's line, loaded by a GRN of its own, has the 3 the notice's GRN left
        assertEquals(3, CawDs.getSqlResult("select calc_outstand(1, 'an', 0, 'po', 6, 2, 'p1') as qty").getDouble(1, "qty"), 0);
        // For a receipt loaded straight from order 6, 7 ordered - 4 received through the notice =
        // 3, and the load gives the same outQty.
        assertEquals(3, CawDs.getSqlResults("call trdg_load_footer('po', 'an', '(`orderId`,`proId`,`lot`) values (6,2,''p1'')', 0, 0, 'purchase')")
                .get(0).getDouble(1, "outQty"), 0);
        // a second notice of 2 from the line, not yet received, holds them: 1 is left to load straight
        CawDs.runUpdate("insert into mainasi (id, beId, code, status, tDate) values (7, 1, 'ASI007', 'Y', '2026-01-07');"
                + " insert into asit (hId, itemNo, proId, unitId, qty, lot, sourceType, sourceId, sourceLot) values (7, 1, 2, 2, 2, 'n2', 'po', 6, 'p1')");
        // Notice 7 holds 2 of the order line, so a direct receipt has 7 - 4 - 2 = 1 left. For a
        // purchase invoice (pi) the full 7 stays outstanding, because neither notices nor receipts
        // count there.
        assertEquals(1, CawDs.getSqlResult("select calc_outstand(1, 'an', 0, 'po', 6, 2, 'p1') as qty").getDouble(1, "qty"), 0);
        // which the order's purchase invoices still take: a notice holds goods, not their invoicing
        assertEquals(7, CawDs.getSqlResult("select calc_outstand(1, 'pi', 0, 'po', 6, 2, 'p1') as qty").getDouble(1, "qty"), 0);
        // The load from order into receipt matches the outstanding figure of 1.
        assertEquals(1, CawDs.getSqlResults("call trdg_load_footer('po', 'an', '(`orderId`,`proId`,`lot`) values (6,2,''p1'')', 0, 0, 'purchase')")
                .get(0).getDouble(1, "outQty"), 0);
        // a GRN straight from the order takes that 1 from a further notice too
        CawDs.runUpdate("insert into ant (hId, itemNo, proId, unitId, qty, lot, sourceType, sourceId, sourceLot) values (9, 1, 2, 2, 1, 'g2', 'po', 6, 'p1')");
        // Receipt 9 takes 1 straight from order 6. A further notice then has 7 - 4 - 2 - 1 = 0
        // left, and the load for asi returns no line.
        assertEquals(0, CawDs.getSqlResult("select calc_outstand(1, 'asi', 0, 'po', 6, 2, 'p1') as qty").getDouble(1, "qty"), 0);
        assertEquals(0, CawDs.getSqlResults("call trdg_load_footer('po', 'asi', '(`orderId`,`proId`,`lot`) values (6,2,''p1'')', 0, 0, 'purchase')")
                .get(0).size());
    }

    @Test
    public void aWriteOffIsOfferedTheRegisterLinesLotsLessWhatARecoveryTookOfEach() throws Exception {
        // register 3's line r3 of 2, lots 31 / 32 of 1; recovery 3 took lot 31
        CawDs.runUpdate("insert into maindefstkreg (id, beId, code, status) values (3, 1, 'DSR003', 'Y');"
                + " insert into defstkregt (hId, itemNo, proId, unitId, qty, lot, footerKey) values (3, 1, 1, 1, 2, 'r3', 'd3');"
                + " insert into defstkregtlot (hId, footerKey, proId, unitId, lotno, lotNoId, qty) values (3, 'd3', 1, 1, 'LA', 31, 1), (3, 'd3', 1, 1, 'LB', 32, 1);"
                + " insert into rut (hId, itemNo, proId, unitId, qty, lot, sourceType, sourceId, sourceLot, lotno, lotNoId) values (3, 1, 1, 1, 1, 'u3', 'defstkreg', 3, 'r3', 'LA', 31)");
        // get_defstkreg loads register 3 line r3 for a dstn target. Its first table holds the line
        // and its third (index 2) the line's lot rows.
        List<SqlTable> loaded = CawDs.getSqlResults("call get_defstkreg(1, 0, '(`orderId`,`proId`,`lot`) values (3,1,''r3'')', '2026-01-08', 0, 'dstn', 0)");
        // 2 on the register line - 1 taken by recovery 3 = 1 left to write off.
        assertEquals(1, loaded.get(0).getDouble(1, "outQty"), 0);
        // reCalcLotnoInfo drops lot 31, which the recovery took in full, and keeps only lot 32.
        SqlTable lots = TradeBeanUtil.reCalcLotnoInfo(loaded.get(2), 2);
        assertEquals(1, lots.size());
        assertEquals(32L, lots.getLong(1, "lotNoId"));
    }

    @Test
    public void aWriteOffLinesRegisterLookupListsTheEntitysRegisterLines() throws Exception {
        // the "..." of a write-off line whose source is a register: TradeModuleBean.applyProFilter asks beId of its lines
        CawDs.runUpdate("insert into maindefstkreg (id, beId, code, status) values (4, 1, 'DSR004', 'Y');"
                + " insert into defstkregt (hId, itemNo, proId, unitId, qty, lot, footerKey, beId) values (4, 1, 1, 1, 2, 'r4', 'd4', 1)");
        // Searches the defstkregfooter lookup for entity 1 with two extra conditions, the line's
        // beId and header 4, so only register 4's line can match.
        StParameter search = new StParameter();
        search.setStSearch("defstkregfooter");
        search.setBeId(1);
        search.getAppendConds().add(ErpQueryUtil.simpleCond("beId", "=", "1"));
        search.getAppendConds().add(ErpQueryUtil.simpleCond("hId", "=", "4"));
        SqlTable found = new SearchEJB().searchData(search).getResultTable();
        assertEquals(1, found.size());
        // The dotted field name reads the header's code through the line's hId, here DSR004.
        assertEquals("DSR004", found.getString(1, "defstkregfooter.hId.multidefstkreg.code"));
    }

    @Test
    public void stockDocumentsTakeStockProductsWhoseLookupHasNoQuantity() {
        for (String module : new String[] {"move", "k", "os", "exstk", "exstkin", "stlot"}) {
            // The module is passed as the assertion message, so a failure names the module it
            // failed for.
            assertEquals(module, "stPro", BsFlowUtil.getSourceKeyLookupType(module, "pro"));
        }
        // the stock products picked (stPro's rows), as StockAdjustBean and IntTransferBean price them
        SqlTable picked = new SqlTable();
        picked.addField(new SqlTableField("id", Long.class));
        picked.addField(new SqlTableField("stkPro.id.price.id", Long.class));
        int row = picked.addRow();
        picked.setValue(row, "id", 1L);
        picked.setValue(row, "stkPro.id.price.id", 7L);
        // buildFooterTable turns each picked row into a footer row from the two named columns: id
        // 1 becomes proId 1 and the price row id 7 becomes unitId 7.
        SqlTable footer = MacPriceUtil.buildFooterTable(picked, new String[] {"id", "stkPro.id.price.id"});
        assertEquals(1, footer.size());
        assertEquals(1L, footer.getLong(1, "proId"));
        assertEquals(7L, footer.getLong(1, "unitId"));
    }

    @Test
    public void aQuotationsProductLinesPassItsFlowCheckAndAnOrderFindsIt() {
        // The new oldqu entity is given entity 1 on its header, and row 1 of qut is the line added
        // here.
        SqlEntity qu = new CawEntityCurdAction().createEntity(new SeCreateParam("oldqu")).getEntity();
        qu.getMainData().setValue(1, "beId", 1L);
        SqlTable qut = qu.getData("qut");
        qut.addRow();
        qut.setValue(1, "proId", 1L);
        qut.setValue(1, "sourceType", "pro");
        SeSaveParam param = new SeSaveParam("oldqu");
        param.setSqlEntity(qu);
        // The flow check returns null for a line whose source is a product. The same line switched
        // to dn, for which the seeded flows give oldqu no source, makes it return a result.
        assertNull(new TradeModuleChecker().chkModuleFlowType(param));
        qut.setValue(1, "sourceType", "dn");
        assertNotNull(new TradeModuleChecker().chkModuleFlowType(param));

        // the sales order's source lookup of quotations (its start hook chains a condition on to the search's)
        StParameter search = new StParameter();
        // The lookup type comes from the flows for oldso from oldqu. Searching it for entity 1
        // finds seeded QU001, whose result also carries the customer's code through cusId.
        search.setStSearch(BsFlowUtil.getSourceTranLookupType("oldso", "oldqu"));
        search.setBeId(1);
        SqlTable found = new SearchEJB().searchData(search).getResultTable();
        assertEquals(1, found.size());
        assertEquals("QU001", found.getString(1, "code"));
        assertTrue(found.isFieldExist("multiqu.cusId.cus.code"));
    }

    @Test
    public void aProductsAvailabilityTakesItsBusinessEntitysAvailabilityTypes() throws Exception {
        CawDs.runUpdate("insert into availtypeconf (hId, itemNo, availTypeId, beId) values (1, 1, 4, 1)");
        // AvailStockUtil.getBeAvailStock: stock, committed rows, then the product's availability types
        List<SqlTable> results = CawDs.getSqlResults("CALL trdg_viewbeavail(1, 1, '1', 0, '', '2026-12-31', 0, 0, 0)");
        // Only the third table (index 2) is checked: entity 1's setting gives product 1 the single
        // type 4.
        SqlTable types = results.get(2);
        assertEquals(1, types.size());
        assertEquals(1L, types.getLong(1, "proId"));
        assertEquals(4L, types.getLong(1, "availTypeId"));
    }

    @Test
    public void aConsignmentOrderLineTakesItsProductsLotFlags() throws Exception {
        // a lot product picked on an order: the delivery loaded from the line takes its lots by the line's flags
        CawDs.runUpdate("insert into proco (hId, beId, useLotno, soleLotno, inventoryItem) values (1, 1, 1, 1, 1);"
                + " insert into price (id, hId, unitId, ratioN, ratioD, effDate, endDate) values (93, 1, 0, 1, 1, '2026-01-01', '2026-12-31')");
        FacesAssistant.resetOffRequest();
        ConsignmentOrderBean bean = new ConsignmentOrderBean();
        ModuleController controller = (ModuleController) ViewController.create(bean, Map.of("menuCode", "consignConsignmentOrder", "beId", "1"));
        controller.bind(bean);
        EditTable grid = new EditTable();
        grid.setId("mainFooter");
        grid.setTableName("consigncot");
        ViewController previous = controller.enter();
        try {
            bean.getTableModel("consigncot").triggerTableEvent(grid, TableAction.ActionType.addRow);
            // load_pro_code fills row 1 from the rows the approvedSalesPro search returns for
            // entity 1 on the given date. The flags checked next come from the proco row inserted
            // above, where all three are 1.
            bean.load_pro_code(1, ErpQueryUtil.searchWsData("approvedSalesPro", null, TradeUtil.getProductSearchCond(1L, "approvedSalesPro", "2026-01-05")), grid, false);
            SqlTable consigncot = bean.getMainFooter();
            assertEquals(1L, consigncot.getLong(1, "proId"));
            assertTrue(consigncot.getBoolean(1, "useLotno"));
            assertTrue(consigncot.getBoolean(1, "soleLotno"));
            assertTrue(consigncot.getBoolean(1, "inventoryItem"));
        } finally {
            ViewController.release(previous);
            // Removes the proco row and price row 93 so that product 1 has no lot flags in later
            // tests.
            CawDs.runUpdate("delete from proco where hId = 1; delete from price where id = 93");
        }
    }

    @Test
    public void aConsignmentOrdersDepositIsTakenFromItsNetAmount() throws Exception {
        // an order of 1000 less a discount of 50 at a deposit rate of 20 %: 190, not 200
        FacesAssistant.resetOffRequest();
        ConsignmentOrderBean bean = new ConsignmentOrderBean();
        ModuleController controller = (ModuleController) ViewController.create(bean, Map.of("menuCode", "consignConsignmentOrder", "beId", "1"));
        controller.bind(bean);
        ViewController previous = controller.enter();
        try {
            SqlTable main = bean.getMainData();
            main.setValue(1, "ttlAmt", 1000);
            main.setValue(1, "amt", 950);
            main.setValue(1, "depoRate", 20);
            // calc_deposit uses the net amt rather than ttlAmt: 950 × 20 / 100 = 190.
            bean.calc_deposit();
            assertEquals(190, main.getDouble(1, "deposit"), 1e-9);
        } finally {
            ViewController.release(previous);
        }
    }

    @Test
    public void aReturnLoadedFromADeliveryNoteSavesAgain() throws Exception {
        FacesAssistant.resetOffRequest();
        SalesReturnBean bean = new SalesReturnBean();
        ModuleController controller = (ModuleController) ViewController.create(bean, Map.of("menuCode", "sret", "beId", "1"));
        controller.bind(bean);
        EditTable grid = new EditTable();
        grid.setId("mainFooter");
        grid.setTableName("srett");
        ViewController previous = controller.enter();
        // The entity is taken while the controller is set up and is read after the controller is
        // released, so the loaded lines can still be checked outside the screen.
        SqlEntity sret = bean.getEntity();
        try {
            bean.getTableModel("srett").triggerTableEvent(grid, TableAction.ActionType.addRow);
            bean.getMainFooter().setValue(1, "sourceType", "dn");
            SqlTable picked = new SqlTable();
            picked.addField(new SqlTableField("hId", Long.class));
            picked.addField(new SqlTableField("proId", Long.class));
            picked.addField(new SqlTableField("lot", String.class));
            for (long proId : new long[] {1, 2}) {
                int row = picked.addRow();
                picked.setValue(row, "hId", 1L);
                picked.setValue(row, "proId", proId);
                picked.setValue(row, "lot", "");
            }
            // assign_footer puts the two lines loaded from note 1 into the return, starting at row
            // 1.
            bean.assign_footer(1, grid, TradeBeanUtil.load_footer(1, "dnfooter", picked, bean));
        } finally {
            ViewController.release(previous);
        }
        // the return as saved (id 8), saved again: each line's source is found by its source line's product
        SqlTable srett = sret.getData("srett");
        assertEquals(2, srett.size());
        // Header id 8 and entity 1 match the mainsret row inserted next, so the check below sees
        // the return as a saved document.
        sret.getMainData().setValue(1, "id", 8L);
        sret.getMainData().setValue(1, "beId", 1L);
        CawDs.runUpdate("insert into mainsret (id, beId, code, status) values (8, 1, 'SR008', 'Y')");
        try {
            for (int row = 1; row <= srett.size(); row++) {
                // Each loaded line carries a pproId equal to its proId. The saved row uses that
                // pproId for both columns, together with the line's sourceId, qty 1 and an itemNo
                // equal to its row number.
                assertEquals(srett.getLong(row, "proId"), srett.getLong(row, "pproId"));
                CawDs.runUpdate("insert into srett (hId, itemNo, proId, pproId, qty, sourceType, sourceId, sourceLot) values (8, " + row + ", "
                        + srett.getLong(row, "pproId") + ", " + srett.getLong(row, "pproId") + ", 1, 'dn', " + srett.getLong(row, "sourceId") + ", '')");
            }
            SeSaveParam again = new SeSaveParam("sret");
            again.setSqlEntity(sret);
            again.getJsonParam().put("saveChecker_new", false);
            // The check runs with saveChecker_new set to false. A null result means it reported no
            // line whose reference failed against the flow references cached at setup.
            assertNull(MySaveChecker.triggerCheckFK(again));
        } finally {
            CawDs.runUpdate("delete from srett where hId = 8; delete from mainsret where id = 8");
        }
    }

    @Test
    public void stockByLocationListsEachLocationsQuantity() throws Exception {
        CawDs.runUpdate("insert into loctype (id, code) values (1, 'LT1');"
                + " insert into loc (id, code, locTypeId) values (1, 'L1', 1), (2, 'L2', 1);"
                + " insert into allstock (beId, proId, locId, qty, status, tDate, tranType, tranId) values"
                + " (1, 2, 1, 10, 'Y', '2026-01-05', 'os', 1), (1, 2, 2, 3, 'Y', '2026-01-05', 'os', 1)");
        try {
            // viewLocLvl for entity 1 and product 2 returns one row per location. The assertions
            // expect L1 with 10 first and L2 with 3 second.
            SqlTable levels = new StockEJB().viewLocLvl(1L, 2L, 0L, 0L, "", 0L, "", true, false, false, false, false);
            assertEquals(2, levels.size());
            assertEquals("L1", levels.getString(1, "locCode"));
            assertEquals(10, levels.getDouble(1, "basicQty"), 0);
            assertEquals("L2", levels.getString(2, "locCode"));
            assertEquals(3, levels.getDouble(2, "basicQty"), 0);
        } finally {
            // Deletes every row of allstock, loc and loctype, including any rows not inserted by
            // this test.
            CawDs.runUpdate("delete from allstock; delete from loc; delete from loctype");
        }
    }

    @Test
    public void theStockLevelServiceWeighsCommittedQuantitiesAsTheAvailabilitySettingSays() throws Exception {
        // on hand (STK) added, the sales orders' commitment (ETD_SO) subtracted: an order of 12 of which a delivery took
        // 5, and an order of 4 that a delivery took past it (6), which leaves nothing committed
        CawDs.runUpdate("insert into qtytype (id, code, depLocType) values (3, 'ETD_SO', ''), (4, 'STK', 'all');"
                + " insert into availtypeconf (hId, itemNo, availTypeId, beId) values (2, 1, 5, 1);"
                + " insert into availformulaconf (hId, itemNo, availTypeId, beId, qtyTypeId, availEffType) values (2, 1, 5, 1, 3, 'dec'), (2, 2, 5, 1, 4, 'inc');"
                + " insert into allstock (beId, proId, locId, qty, status, tDate, tranType, tranId) values (1, 1, 1, 30, 'Y', '2026-02-01', 'os', 7);"
                + " insert into comstock (beId, proId, qtyTypeId, tranType, tranId, lot, sTranType, sTranId, sLot, qty, isSourceTran, status, completed, tDate) values"
                + " (1, 1, 3, 'oldso', 7, 'A', '', 0, '', 12, 1, 'Y', '', '2026-02-02'), (1, 1, 3, 'oldso', 8, 'A', '', 0, '', 4, 1, 'Y', '', '2026-02-02'),"
                + " (1, 1, 3, 'dn', 7, 'A', 'oldso', 7, 'A', -5, 0, 'Y', '', '2026-02-03'), (1, 1, 3, 'dn', 8, 'A', 'oldso', 8, 'A', -6, 0, 'Y', '', '2026-02-03')");
        try {
            // jviewLvl's second table (index 1) holds availability per type. 30 on hand - (12 - 5)
            // committed on order 7 = 23. Order 8's 4 - 6 = -2 counts as 0; otherwise the result
            // would be 30 - 5 = 25.
            SqlTable avail = new StockEJB().jviewLvl(1L, "2026-02-28", "1", "1", "", "", 1, 0).get(1);
            assertEquals(1, avail.size());
            assertEquals(5L, avail.getLong(1, "availTypeId"));
            assertEquals(23, avail.getDouble(1, "avail"), 0);
        } finally {
            // Clears the quantity types, formulas, stock and commitments, and only setting 2's
            // type rows, so entity 1's type 4 from the earlier availability test is kept.
            CawDs.runUpdate("delete from qtytype; delete from availtypeconf where hId = 2; delete from availformulaconf; delete from allstock; delete from comstock");
        }
    }

    @Test
    public void anAvailabilityTypeWithAConditionCountsOnlyTheProductsThatMeetIt() throws Exception {
        // type 5 counts stock on hand of the products coded P001 (condFormulaSql as AvailConfCheckerUtil writes it), loaded
        // as the availability setting's save loads it
        CawDs.runUpdate("insert into qtytype (id, code, depLocType) values (4, 'STK', 'all');"
                + " insert into mainavailconf (id, beId) values (2, 1);"
                + " insert into availtypeconf (hId, itemNo, availTypeId, beId, condFormulaSql) values (2, 1, 5, 1, ' and (1 = 1  and mm.code = ''P001'' ) ');"
                + " insert into availformulaconf (hId, itemNo, availTypeId, beId, qtyTypeId, availEffType) values (2, 1, 5, 1, 4, 'inc');"
                + " insert into allstock (beId, proId, locId, qty, status, tDate, tranType, tranId) values (1, 1, 1, 30, 'Y', '2026-02-01', 'os', 7)");
        // Reloads the availability settings cache so the condition and formula rows above take
        // effect. The finally block reloads it again and removes entity 1's entry so that later
        // tests do not see them.
        TradingCacheLib.reInitAvailConf(0);
        try {
            // viewAvailLvl for entity 1 and product 1 returns one row. Product 1 is coded P001 and
            // meets the condition, so type 5 is listed for it.
            SqlTable levels = new StockEJB().viewAvailLvl(1L, 1L, 0L, "", "2026-02-28", 0L, false, false);
            assertEquals(1, levels.size());
            assertEquals(1L, levels.getLong(1, "proId"));
            assertEquals(5L, levels.getLong(1, "availTypeId"));
        } finally {
            CawDs.runUpdate("delete from qtytype; delete from mainavailconf; delete from availtypeconf where hId = 2; delete from availformulaconf; delete from allstock");
            TradingCacheLib.reInitAvailConf(0);
            CawCache.remove("erp_availConf", 1L);
        }
    }

    @Test
    public void aDeliveryNoteLineFromAnOrderSavedThroughItsFlowKeepsTheOrderAsItsSource() throws Exception {
        // a line saved through erp/bsFlow/save (EXTDATE_RUN_CHECK): the order's own line holds no order link, and the
        // delivery keeps the order (soId, reDelivery*) that its availability row (reDeliveryType oldso) subtracts
        CawDs.runUpdate("insert into sot (hId, itemNo, proId, qty, lot) values (9, 1, 1, 7, 'B')");
        try {
            // The line table is built by hand with only the columns this test sets or checks, as
            // strings, longs and one boolean.
            SqlTable dnt = new SqlTable("dnt");
            for (String field : new String[] {"sourceType", "sourceLot", "soLot", "reDeliveryType", "reDeliveryLot", "lot"}) {
                dnt.addField(new SqlTableField(field, String.class));
            }
            for (String field : new String[] {"sourceId", "proId", "soId", "reDeliveryId"}) {
                dnt.addField(new SqlTableField(field, Long.class));
            }
            dnt.addField(new SqlTableField("reDelivery", Boolean.class));
            int row = dnt.addRow();
            dnt.setValue(row, "sourceType", "oldso");
            dnt.setValue(row, "sourceId", 9L);
            dnt.setValue(row, "sourceLot", "B");
            dnt.setValue(row, "proId", 1L);
            SqlEntity entity = new SqlEntity();
            entity.setModuleType("dn");
            entity.setMainTableName("maindn");
            SqlTable main = new SqlTable("maindn");
            main.addField(new SqlTableField("beId", Long.class));
            main.setValue(main.addRow(), "beId", 1L);
            entity.setMainData(main);
            entity.getSubDatas().put("dnt", dnt);
            SeSaveParam param = new SeSaveParam("dn");
            param.setJsonParam(new com.alibaba.fastjson.JSONObject());
            param.getJsonParam().put("EXTDATE_RUN_CHECK", true);
            param.setSqlEntity(entity);
            // updateFooterTranIdLot fills the line in place from its source. sourceId 9 and
            // sourceLot B become soId and soLot, as well as reDeliveryId and reDeliveryLot with
            // type oldso.
            new TradeExtDataChecker().updateFooterTranIdLot(param);
            assertEquals(9L, dnt.getLong(row, "soId"));
            assertEquals("B", dnt.getValueStr(row, "soLot"));
            assertEquals("oldso", dnt.getValueStr(row, "reDeliveryType"));
            assertEquals(9L, dnt.getLong(row, "reDeliveryId"));
            assertEquals("B", dnt.getValueStr(row, "reDeliveryLot"));
        } finally {
            // Removes order 9's line, which has no header row in this test.
            CawDs.runUpdate("delete from sot where hId = 9");
        }
    }

    @Test
    public void aReceiptLineFromANoticeSavedThroughItsFlowKeepsTheNotice() throws Exception {
        // the notice's own line holds no notice link (asnId 0): the receipt keeps the notice it came from, as the
        // screen's does, which availability counts against the notice and not against the order
        CawDs.runUpdate("insert into asit (hId, itemNo, proId, qty, lot, sourceType, sourceId, sourceLot, poId, poLot) values (6, 1, 1, 5, 'A', 'po', 4, 'B', 4, 'B')");
        try {
            // The receipt line table is built by hand, like the delivery line table in the test
            // above.
            SqlTable ant = new SqlTable("ant");
            for (String field : new String[] {"sourceType", "sourceLot", "poLot", "asnLot", "lot", "venDnNo"}) {
                ant.addField(new SqlTableField(field, String.class));
            }
            for (String field : new String[] {"sourceId", "proId", "poId", "asnId"}) {
                ant.addField(new SqlTableField(field, Long.class));
            }
            int row = ant.addRow();
            ant.setValue(row, "sourceType", "asi");
            ant.setValue(row, "sourceId", 6L);
            ant.setValue(row, "sourceLot", "A");
            ant.setValue(row, "proId", 1L);
            ant.setValue(row, "venDnNo", "");
            SqlEntity entity = new SqlEntity();
            entity.setModuleType("an");
            entity.setMainTableName("mainan");
            SqlTable main = new SqlTable("mainan");
            main.addField(new SqlTableField("beId", Long.class));
            main.setValue(main.addRow(), "beId", 1L);
            entity.setMainData(main);
            entity.getSubDatas().put("ant", ant);
            SeSaveParam param = new SeSaveParam("an");
            param.setJsonParam(new com.alibaba.fastjson.JSONObject());
            param.getJsonParam().put("EXTDATE_RUN_CHECK", true);
            param.setSqlEntity(entity);
            // The receipt line from notice 6 lot A takes asnId 6 and asnLot A from its own source,
            // and poId 4 from the notice line's poId.
            new TradeExtDataChecker().updateFooterTranIdLot(param);
            assertEquals(6L, ant.getLong(row, "asnId"));
            assertEquals("A", ant.getValueStr(row, "asnLot"));
            assertEquals(4L, ant.getLong(row, "poId"));
        } finally {
            CawDs.runUpdate("delete from asit where hId = 6");
        }
    }

    @Test
    public void aReturnLineFromADeliveryNoteSavedThroughItsFlowTakesTheLinesProduct() throws Exception {
        // the note's line holds no pproId: the return's line takes the line's product, by which the note's references
        // (sourceId;pproId;sourceLot) find it when the return is saved again, as the screen's line lookup sets it
        CawDs.runUpdate("insert into maindn (id, beId, code, cusId, curId, rate, status, tDate) values (9, 1, 'DN009', 1, 1, 1, 'Y', '2026-01-05');"
                + " insert into dnt (hId, itemNo, proId, unitId, qty, up, lot, footerKey) values (9, 1, 2, 2, 4, 20, 'A', 'k9')");
        // the columns of the return's line and header, as the saved documents have them
        SqlTable srett = CawDs.getSqlResult("select * from srett where id = 0");
        int row = srett.addRow();
        srett.setValue(row, "sourceType", "dn");
        srett.setValue(row, "sourceId", 9L);
        srett.setValue(row, "sourceLot", "A");
        srett.setValue(row, "proId", 2L);
        srett.setValue(row, "lot", "");
        SqlEntity entity = new SqlEntity();
        entity.setModuleType("sret");
        entity.setMainTableName("mainsret");
        SqlTable main = CawDs.getSqlResult("select * from mainsret where id = 0");
        main.addRow();
        main.setValue(1, "beId", 1L);
        main.setValue(1, "cusId", 1L);
        main.setValue(1, "curId", 1L);
        main.setValue(1, "tDate", java.sql.Date.valueOf("2026-01-06"));
        entity.setMainData(main);
        entity.getSubDatas().put("srett", srett);
        try {
            // fillinSourceInfo fills only the listed rows, here the single row, from source type
            // dn. The note line of product 2 with lot A supplies pproId 2.
            TrdgGenBsFlowRecoredUtil.fillinSourceInfo(entity, "remsret", null, "srett", srett, "dn", List.of(row), new com.alibaba.fastjson.JSONObject());
            assertEquals(2L, srett.getLong(row, "pproId"));
        } finally {
            // Removes note 9 and its line; the return itself was never written to the database.
            CawDs.runUpdate("delete from dnt where hId = 9; delete from maindn where id = 9");
        }
    }

    @Test
    public void aConsignmentReturnLineFromADeliverySavedThroughItsFlowTakesTheLinesPriceAndAmount() throws Exception {
        // a delivery line with its lot row: the return's line (erp/bsFlow/save) takes its description, price, amount and order,
        // and its locations the other way round
        CawDs.runUpdate("insert into consignmaincdn (id, beId, code, cusId, curId, rate, status, tDate) values (11, 1, 'CDN11', 1, 1, 1, 'Y', '2026-01-05');"
                + " insert into consigncdnt (hId, proId, unitId, qty, up, amt, bDesc, lot, coId, coLot, locId, alocId, footerKey)"
                + " values (11, 1, 1, 3, 13.6, 40.8, 'Product one', 'A', 5, 'B', 1, 2, 'c1');"
                + " insert into consigncdntlot (hId, footerKey, proId, unitId, qty, lotNoId) values (11, 'c1', 1, 1, 3, 4)");
        // Queried by id 0, the table comes back without rows but with the saved return line's
        // columns, to which the test adds its one line.
        SqlTable csrt = CawDs.getSqlResult("select * from consigncsrt where id = 0");
        int row = csrt.addRow();
        csrt.setValue(row, "sourceType", "consignCdn");
        csrt.setValue(row, "sourceId", 11L);
        csrt.setValue(row, "sourceLot", "A");
        csrt.setValue(row, "proId", 1L);
        csrt.setValue(row, "qty", 2.0);
        SqlEntity entity = new SqlEntity();
        entity.setModuleType("consignCsr");
        entity.setMainTableName("consignmaincsr");
        SqlTable main = CawDs.getSqlResult("select * from consignmaincsr where id = 0");
        main.addRow();
        main.setValue(1, "beId", 1L);
        main.setValue(1, "cusId", 1L);
        main.setValue(1, "curId", 1L);
        main.setValue(1, "tDate", java.sql.Date.valueOf("2026-01-06"));
        entity.setMainData(main);
        entity.getSubDatas().put("consigncsrt", csrt);
        try {
            // Fills the row from delivery 11, lot A, with the return taking 2 of the delivery's 3.
            ConsignGenBsFlowRecoredUtil.fillinSourceInfo(entity, "consignremcsr", null, "consigncsrt", csrt, "consignCdn", List.of(row),
                    new com.alibaba.fastjson.JSONObject());
            assertEquals("Product one", csrt.getValueStr(row, "bDesc"));
            assertEquals(13.6, csrt.getDouble(row, "up"), 1e-9);
            // amt is the return's qty times the price: 2 × 13.6 = 27.2, not the delivery's 40.8.
            assertEquals(27.2, csrt.getDouble(row, "amt"), 1e-9);
            assertEquals(5L, csrt.getLong(row, "coId"));
            // locId takes the delivery line's alocId (2), not its locId (1), because the locations
            // are swapped on the way back.
            assertEquals(2L, csrt.getLong(row, "locId"));
            // the return allows location type 6 only: a line from the delivery's of type 5 takes the header's location, as
            // the return screen gives it
            CawDs.runUpdate("insert into loc (id, code, locTypeId) values (1, 'L1', 5), (2, 'L2', 5), (3, 'L3', 6);"
                    + " insert into bsflowsource (hId, beId, module, locTypeList) values (2, 1, 'consignCsr', '6')");
            // Creates the view setting cache only when it is missing, then sets entity 1's entry
            // to the consignCsr rows read back from bsflowsource.
            if (!CawCache.isCacheExist("erp_viewSetting")) {
                CawCache.addSelfPopulatingCache("erp_viewSetting", 1000, 0, false, new CawCacheEntryFactory());
            }
            CawCache.putObject("erp_viewSetting", 1L, CawDs.getSqlResult("select * from bsflowsource where module = 'consignCsr'"));
            // Header location 3 is of type 6, the only type the setting allows.
            main.setValue(1, "locId", 3L);
            // The second line copies the first line's source, product and quantity, so it differs
            // only in being filled after the setting and header location were added.
            int other = csrt.addRow();
            for (String field : new String[] { "sourceType", "sourceId", "sourceLot", "proId", "qty" })
                csrt.setValue(other, field, csrt.getValue(row, field));
            ConsignGenBsFlowRecoredUtil.fillinSourceInfo(entity, "consignremcsr", null, "consigncsrt", csrt, "consignCdn", List.of(other),
                    new com.alibaba.fastjson.JSONObject());
            // The delivery's locations 1 and 2 are of type 5, which is not allowed, so the line
            // takes header location 3.
            assertEquals(3L, csrt.getLong(other, "locId"));
        } finally {
            // Removes entity 1's cached view setting so later tests set their own, and deletes
            // every loc row along with the delivery.
            CawCache.remove("erp_viewSetting", 1L);
            CawDs.runUpdate("delete from consigncdntlot where hId = 11; delete from consigncdnt where hId = 11; delete from consignmaincdn where id = 11;"
                    + " delete from loc; delete from bsflowsource where module = 'consignCsr'");
        }
    }

    @Test
    public void aDeliveryNoteLineSavedThroughItsFlowThatNamesItsLotGetsItsLotRow() throws Exception {
        // lots on, with the note's lot table: a line (erp/bsFlow/save) that names its lot and has no lot row gets one,
        // as the screen's lot table holds it, with its lot's number; the note's lines have no alocId
        CawDs.runUpdate("update befile set useLotno = 1 where beId = 1; insert into lotcost (id, beId, proId, lotno) values (7, 1, 1, 'K1');"
                + " insert into mainlotnoconf (id, beId) values (1, 1); insert into lotnoconf (hId, module, useLotnoTable) values (1, 'dn', 1)");
        // Entity 1's global setting and lot configuration entries are set directly from the rows
        // just written. The lot configuration entry is a list of four tables, of which the last
        // two are empty.
        CawCache.putObject("erp_beGlobalSetting", 1L, CawDs.getSqlResult("select * from befile where beId = 1"));
        CawCache.putObject("trdg_lotnoConf", 1L, List.of(CawDs.getSqlResult("select * from mainlotnoconf"),
                CawDs.getSqlResult("select * from lotnoconf"), new SqlTable(), new SqlTable()));
        SqlTable dnt = CawDs.getSqlResult("select * from dnt where id = 0");
        int row = dnt.addRow();
        dnt.setValue(row, "footerKey", "n1");
        dnt.setValue(row, "proId", 1L);
        dnt.setValue(row, "locId", 2L);
        dnt.setValue(row, "unitId", 1L);
        dnt.setValue(row, "qty", 5.0);
        // lotNoId 7 names the lotcost row inserted above, whose lotno is K1.
        dnt.setValue(row, "lotNoId", 7L);
        SqlTable dntlot = CawDs.getSqlResult("select * from dntlot where id = 0");
        SqlEntity entity = new SqlEntity();
        entity.setModuleType("dn");
        entity.setMainTableName("maindn");
        SqlTable main = CawDs.getSqlResult("select * from maindn where id = 0");
        main.addRow();
        main.setValue(1, "beId", 1L);
        entity.setMainData(main);
        entity.getSubDatas().put("dnt", dnt);
        entity.getSubDatas().put("dntlot", dntlot);
        try {
            // assignLotno adds one dntlot row for the line. The row is keyed by footerKey n1 and
            // holds the line's qty 5, its locId 2 and lot number K1.
            TrdgGenBsFlowRecoredUtil.assignLotno(entity, dnt);
            assertEquals(1, dntlot.size());
            assertEquals("n1", dntlot.getValueStr(1, "footerKey"));
            assertEquals(7L, dntlot.getLong(1, "lotNoId"));
            assertEquals("K1", dntlot.getValueStr(1, "lotno"));
            assertEquals(5, dntlot.getDouble(1, "qty"), 0);
            assertEquals(2L, dntlot.getLong(1, "locId"));
        } finally {
            CawCache.remove("erp_beGlobalSetting", 1L);
            CawCache.remove("trdg_lotnoConf", 1L);
            // Turns lots off again for entity 1 and clears the lot configuration rows and both
            // cache entries.
            CawDs.runUpdate("update befile set useLotno = 0 where beId = 1; delete from lotcost where id = 7; delete from lotnoconf; delete from mainlotnoconf");
        }
    }

    @Test
    public void aUnitsLastMovementIsFoundByTheUnitOfThePriceRowItNames() throws Exception {
        // stock and movements name the price row (12: P002 in unit 3), whose unit's new ratios must start after them
        CawDs.runUpdate("insert into unit (id, code) values (3, 'CT');"
                + " insert into price (id, hId, itemNo, unitId, ratioN, ratioD) values (12, 2, 2, 3, 6, 1);"
                + " insert into allstock (beId, proId, tUnitId, qty, status, tDate, tranType, tranId) values (1, 2, 12, 6, 'Y', '2026-03-02', 'os', 8);"
                + " insert into promovement (proId, unitId, qty, tDate) values (2, 12, 1, '2026-03-09')");
        try {
            // chkUnitEffDate for product 2 resolves unitId 12, used in both stock and movement
            // rows, to price row 12's unit 3 (CT). The date it returns is the movement's, the
            // later of the two.
            SqlTable last = new ProEJB().chkUnitEffDate(2L);
            assertEquals(1, last.size());
            assertEquals(3L, last.getLong(1, "unitId"));
            assertEquals("CT", last.getString(1, "unitCode"));
            // The date is formatted to yyyy-MM-dd so that the day alone is compared, whatever time
            // part the value carries.
            assertEquals("2026-03-09", new java.text.SimpleDateFormat("yyyy-MM-dd").format(last.getValue(1, "tDate")));
        } finally {
            CawDs.runUpdate("delete from allstock; delete from promovement; delete from price where id = 12; delete from unit where id = 3");
        }
    }

    @Test
    public void aSalesInvoicesSourceLocationIsLookedUpAsALocation() {
        // an invoice made from a consignment delivery takes the delivery's alocId (the header copy of bsFlow): its
        // screen shows the location's code, as the delivery's does
        assertEquals("loc", ScreenView.lookupType("maintar", "alocId"));
    }

    @Test
    public void anInvoiceTakesItsSourcesLocationOnlyOfAnAllowedLocationType() throws Exception {
        // the invoice allows location type 12 only; a source location of type 1 is not taken into the header
        CawDs.runUpdate("insert into bsflowsource (beId, module, locTypeList) values (1, 'siso', '12')");
        // Sets entity 1's view setting entry from the siso row, so that 12 is the only location
        // type the invoice allows.
        CawCache.putObject("erp_viewSetting", 1L, CawDs.getSqlResult("select * from bsflowsource where module = 'siso'"));
        FacesAssistant.resetOffRequest();
        SalesInvoiceBean bean = new SalesInvoiceBean();
        ModuleController controller = (ModuleController) ViewController.create(bean, Map.of("menuCode", "siso", "beId", "1"));
        controller.bind(bean);
        SqlTable source = new SqlTable();
        source.addField(new SqlTableField("locId", Long.class));
        source.addField(new SqlTableField("locTypeId", Long.class));
        source.addRow();
        source.setValue(1, "locId", 5L);
        source.setValue(1, "locTypeId", 1L);
        ViewController previous = controller.enter();
        try {
            // assign_header with source dn reads the source row's locId and locTypeId. Type 1 is
            // not in the list, so the header's locId stays 0.
            bean.assign_header("dn", source, "");
            assertEquals(0L, bean.getMainData().getLong(1, "locId"));
            source.setValue(1, "locTypeId", 12L);
            // With type 12 the same call sets the header location to 5.
            bean.assign_header("dn", source, "");
            assertEquals(5L, bean.getMainData().getLong(1, "locId"));
        } finally {
            ViewController.release(previous);
            // Removes the cached setting and its row so that later tests see no location filter
            // for siso.
            CawCache.remove("erp_viewSetting", 1L);
            CawDs.runUpdate("delete from bsflowsource where module = 'siso'");
        }
    }
}
