/*
 * Seeds one test database with product 5, received and then delivered, and caches the average
 * stock method and three interface property sets that the cost run reads. It then drives CostEJB,
 * StockCheckUtil and stored procedures against that data. The database and caches are shared by
 * every test, and several tests add rows such as new movements, logs and prices. Assertions that
 * count rows therefore depend on what the other tests add or delete.
 */
package com.zaldator.erp.trdg.ejb.util.cost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.cache.CawCacheEntryFactory;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.TestResponses;
import com.zaldator.erp.trdg.ejb.eao.bean.CostEJB;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The cost run (CostEJB.partial_update_cost over stock_in, stock_chk_pro_count, update_pro_status,
 * updateTradeCost and setUc) on stock movements as the stock checker posts them: a goods receipt of 10
 * at 6 and a delivery of 3 cost the delivery at 6 and leave 7 at 6 in the cost balance, which opens the
 * next period.
 */
public class CostRunTest {

    /**
     * The database is created once before all tests and dropped after them.
     */
    private static final String DB = "erp_test_cost";
    /**
     * Names of the caches whose entries this class filled itself, so tearDown removes only those
     * entries and leaves entries another test loaded.
     */
    private static final List<String> cached = new ArrayList<>();

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        // the average method of stkMth.xml and the trading application's implementations (UpdateProCost:
        // FIFO, source and trade costs), as the start caches them, unless another test loaded them
        if (!CawCache.isCacheExist("erp_stkMth")) {
            // The cache is created only if it is missing, and the stkItem entry is filled only if
            // it is empty.
            CawCache.addSelfPopulatingCache("erp_stkMth", 1000, 0, false, new CawCacheEntryFactory());
        }
        if (CawCache.getObject("erp_stkMth", "stkItem") == null) {
            // The "avg" key matches the stkMth that setUp gives product 5 in proco, so averaging
            // for this product resolves to ERPCostCalc.calc_avg.
            JSONObject avg = new JSONObject();
            avg.put("ejbClass", ERPCostCalc.class.getName());
            avg.put("ejbMethod", "calc_avg");
            HashMap<String, JSONObject> items = new HashMap<>();
            items.put("avg", avg);
            CawCache.putObject("erp_stkMth", "stkItem", items);
            cached.add("erp_stkMth");
        }
        if (!CawCache.isCacheExist("erp_interfaces")) {
            CawCache.addSelfPopulatingCache("erp_interfaces", 10000, 0, false, new CawCacheEntryFactory());
        }
        // An empty key 0 means the properties are not loaded. The loop loads the files with
        // suffixes "", ".2" and ".3" under keys 0, 1 and 2, and tearDown removes exactly those
        // three keys.
        if (CawCache.getObject("erp_interfaces", 0) == null) {
            int i = 0;
            for (String name : new String[] {"", ".2", ".3"}) {
                Properties prop = new Properties();
                try (InputStream in = CostRunTest.class.getResourceAsStream("/META-INF/interfaces/ce01_trdg_share" + name + ".properties")) {
                    prop.load(in);
                }
                CawCache.putObject("erp_interfaces", i++, prop);
            }
            cached.add("erp_interfaces");
        }
        // Price 71 is product 5's basic unit at ratio 1/1. Stockconf 1 is the incoming 'an'
        // configuration, whose lines live in ant. Stockconf 2 is the outgoing 'dn' configuration.
        CawDs.runUpdate("insert into befile (beId, domCurId) values (1, 1);"
                + " insert into pro (id, code, inventoryItem) values (5, 'P1', 1);"
                + " insert into price (id, hId, unitId, ratioN, ratioD, basicUnit) values (71, 5, 1, 1, 1, 1);"
                + " insert into proco (hId, beId, inventoryItem, stkMth) values (5, 1, 1, 'avg');"
                + " insert into stockconf (id, beId, module, costType, stkType, qtyType, footerTableName, ucFormula) values"
                + " (1, 1, 'an', 'stockIn', 'inc', 'positive', 'ant', '@D_ant_invup'), (2, 1, 'dn', 'stockOut', 'dec', 'positive', 'dnt', '')");
        // The receipt carries its own unit cost 6. The delivery is written with 0 so that the cost
        // run has to price it.
        move(1, "an", 11, "2024-03-05", 10, 6, 1);
        move(2, "dn", 21, "2024-03-06", -3, 0, 2);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // Only entries this class put are removed, so a cache another test loaded stays intact.
        if (cached.contains("erp_stkMth")) {
            CawCache.remove("erp_stkMth", "stkItem");
        }
        if (cached.contains("erp_interfaces")) {
            for (int i = 0; i < 3; i++) {
                CawCache.remove("erp_interfaces", i);
            }
        }
        TestDatabase.drop(DB);
    }

    /** A movement as StockCheckerUtil.upallstk writes it: the allstock row and its promovement line. */
    private static void move(int conf, String tranType, int tranId, String tDate, double qty, double uc, int costType) throws Exception {
        // Product 5, with no source document.
        move(conf, tranType, tranId, tDate, qty, uc, costType, 5, "", 0, "");
    }

    /** The same of product proId, its line loaded from line sourceLot of sourceType's document sourceId. */
    private static void move(int conf, String tranType, int tranId, String tDate, double qty, double uc, int costType, int proId,
            String sourceType, int sourceId, String sourceLot) throws Exception {
        // The allstock quantity keeps its sign while the promovement quantity is absolute. The
        // unit cost goes into both domUc and uc, and costType fills both costType and stkType.
        // Every line uses location 3, unit 71, lot L1 and a tranCode such as "AN11".
        CawDs.runUpdate("insert into allstock (stockConfId, tranId, tDate, beId, tranType, proId, qty, locId, status, itemNo, domUc, uc,"
                + " curId, rate, costType, stkType) values (" + conf + ", " + tranId + ", '" + tDate + "', 1, '" + tranType + "', " + proId
                + ", " + qty + ", 3, 'Y', 1, " + uc + ", " + uc + ", 1, 1, " + costType + ", " + costType + ");"
                + " insert into promovement (stockConfId, beId, tranType, tranId, itemNo, proId, lot, tranCode, qty, unitId, sourceType,"
                + " sourceId, sourceLot) values (" + conf + ", 1, '" + tranType + "', " + tranId + ", 1, " + proId + ", 'L1', '"
                + tranType.toUpperCase() + tranId + "', " + Math.abs(qty) + ", 71, '" + sourceType + "', " + sourceId + ", '" + sourceLot + "')");
    }

    /**
     * A one-row table. The row is set as number 1 because SqlTable rows are addressed from 1 here.
     */
    private static SqlTable period(String from, String to) {
        SqlTable varList = new SqlTable();
        varList.addField(new SqlTableField("msDate", Date.class));
        varList.addField(new SqlTableField("meDate", Date.class));
        varList.addRow();
        varList.setValue(1, "msDate", DateLib.parseDate(from));
        varList.setValue(1, "meDate", DateLib.parseDate(to));
        return varList;
    }

    private static SqlTable products() {
        SqlTable proList = new SqlTable();
        proList.addField(new SqlTableField("proId", Long.class));
        proList.addRow();
        proList.setValue(1, "proId", 5L);
        return proList;
    }

    /**
     * Reads domUc from the first matching row. Each tranType and tranId pair has one allstock row
     * in these tests.
     */
    private static double uc(String tranType, int tranId) {
        return CawDs.getSqlResult("select domUc from allstock where tranType = '" + tranType + "' and tranId = " + tranId).getDouble(1, "domUc");
    }

    @Test
    public void deliveryTakesTheAverageCostAndTheBalanceOpensTheNextPeriod() throws Exception {
        // The receipt of 10 at 6 averages to 6, so the delivery of 3 is priced at 6. That leaves
        // 10 − 3 = 7 at 6 in costbal.
        SqlTable status = new CostEJB().partial_update_cost(1L, period("2024-03-01", "2024-03-31"), products());
        assertTrue(status.getBoolean(1, "status"));
        assertEquals(6, uc("dn", 21), 1e-9);
        SqlTable bal = CawDs.getSqlResult("select qty, uc from costbal where beId = 1 and proId = 5");
        assertEquals(1, bal.size());
        assertEquals(7, bal.getDouble(1, "qty"), 1e-9);
        assertEquals(6, bal.getDouble(1, "uc"), 1e-9);
        // Both movements of the period are marked with ucStatus 2 once costed.
        assertEquals(2, CawDs.getSqlResult("select count(1) as c from allstock where ucStatus = 2").getInteger(1, "c"));

        // April: a receipt saved before its price was known (allstock uc 0) whose line now holds
        // invup 8 (updateTradeCost takes it), and a delivery of 1: (7 * 6 + 3 * 8) / 10 = 6.6
        move(1, "an", 12, "2024-04-02", 3, 0, 1);
        // The receipt's allstock uc is 0. Its line in ant holds invup 8, and the cost run must
        // pick that up as the receipt's cost.
        CawDs.runUpdate("insert into ant (hId, itemNo, proId, unitId, qty, invup) values (12, 1, 5, 71, 3, 8)");
        move(2, "dn", 22, "2024-04-03", -1, 0, 2);
        // The second period opens from costbal, 7 at 6. Adding 3 at 8 gives (42 + 24) / 10 = 6.6
        // for the new delivery, while the first period's delivery outside this range stays at 6.
        new CostEJB().partial_update_cost(1L, period("2024-04-01", "2024-04-30"), products());
        assertEquals(8, uc("an", 12), 1e-9);
        assertEquals(6.6, uc("dn", 22), 1e-9);
        assertEquals(6, uc("dn", 21), 1e-9);
    }

    @Test
    public void aCloseFromTheLastClosedDayIsRefused() throws Exception {
        // the entity's stock is closed through 03-31 (befile, as ErpCacheLib caches it): a close from that day would price it again
        if (!CawCache.isCacheExist("erp_beGlobalSetting")) {
            CawCache.addSelfPopulatingCache("erp_beGlobalSetting", 1000, 0, false, new CawCacheEntryFactory());
        }
        // The cached befile row gives entity 1 a stkClosed day equal to the start of the requested
        // period.
        CawCache.putObject("erp_beGlobalSetting", 1L, CawDs.getSqlResult("select beId, cast('2024-03-31' as datetime) as stkClosed from befile where beId = 1"));
        try {
            // The finally block removes the close date so that it cannot refuse other tests' runs.
            SqlTable status = new CostEJB().update_cost(1L, period("2024-03-31", "2024-04-30"), false);
            assertEquals(CawGlobal.getMess("ce01_core.frozenPeriodSTKError"), status.getString(1, "message"));
        } finally {
            CawCache.remove("erp_beGlobalSetting", 1L);
        }
    }

    @Test
    public void aReturnLoadedFromAnInvoiceOfADeliveryNoteTakesTheNotesCost() throws Exception {
        // May, product 6: receipts 4 @ 5 and 4 @ 9, delivery note 51 of 2, the sales invoice 61 loaded from its line, and
        // return 71 of 1 loaded from the invoice's line (the invoice moves no stock): costed as the note went out, not at 0
        CawDs.runUpdate("insert into pro (id, code, inventoryItem) values (6, 'P6', 1);"
                + " insert into proco (hId, beId, inventoryItem, stkMth) values (6, 1, 1, 'avg');"
                + " insert into stockconf (id, beId, module, costType, stkType, qtyType, footerTableName) values"
                + " (3, 1, 'sret', 'stockIn', 'inc', 'positive', 'srett');"
                + " insert into bsflowsource (hId, beId, module, isInventory) values (1, 1, 'dn', 1);"
                + " insert into art (hId, itemNo, proId, lot, sourceType, sourceId, sourceLot) values (61, 1, 6, 'L1', 'dn', 51, 'L1')");
        if (!CawCache.isCacheExist("erp_viewSetting")) {
            CawCache.addSelfPopulatingCache("erp_viewSetting", 1000, 0, false, new CawCacheEntryFactory());
        }
        // The cached bsflowsource rows mark 'dn' as an inventory module, which is what lets the
        // return's invoice line lead back to the delivery note.
        CawCache.putObject("erp_viewSetting", 1L, CawDs.getSqlResult("select * from bsflowsource"));
        // Receipts 4 at 5 and 4 at 9 average to (20 + 36) / 8 = 7. The return's source is line L1
        // of siso document 61, and art links that line to line L1 of note 51, so the return takes
        // 7.
        move(1, "an", 41, "2024-05-02", 4, 5, 1, 6, "", 0, "");
        move(1, "an", 42, "2024-05-03", 4, 9, 1, 6, "", 0, "");
        move(2, "dn", 51, "2024-05-04", -2, 0, 2, 6, "", 0, "");
        move(3, "sret", 71, "2024-05-05", 1, 0, 1, 6, "siso", 61, "L1");
        SqlTable proList = new SqlTable();
        proList.addField(new SqlTableField("proId", Long.class));
        proList.setValue(proList.addRow(), "proId", 6L);
        new CostEJB().partial_update_cost(1L, period("2024-05-01", "2024-05-31"), proList);
        // The costs are read before cleanup and checked after it, so a failed assertion still
        // leaves no product 6 movements behind.
        double noteUc = uc("dn", 51), returnUc = uc("sret", 71);
        // the other tests count and clear the entity's movements
        CawCache.remove("erp_viewSetting", 1L);
        CawDs.runUpdate("delete from allstock where proId = 6");
        assertEquals(7, noteUc, 1e-9);
        assertEquals(7, returnUc, 1e-9);
    }

    @Test
    public void theCloseCheckReportsACycleThatDoesNotPassThroughTheFirstParent() throws Exception {
        // July assemblies: 7 is made of 8, 8 of 9 and 9 of 8 (chkLLC, as the close's check list runs it)
        CawDs.runUpdate("insert into mainasb (id, beId, status, tDate) values (81, 1, 'Y', '2024-07-02'), (82, 1, 'Y', '2024-07-02'),"
                + " (83, 1, 'Y', '2024-07-02'); insert into asbt (hId, footerKey, proId) values (81, 'F1', 7), (82, 'F1', 8), (83, 'F1', 9);"
                + " insert into asbbomt (hId, fdFooterKey, proId) values (81, 'F1', 8), (82, 'F1', 9), (83, 'F1', 8)");
        // Assembly 81 makes 7 from 8, 82 makes 8 from 9 and 83 makes 9 from 8. The cycle 8→9→8 is
        // reported as both of its edges, and it leaves out 7.
        CheckMsg msg = new StockCheckUtil().chkLLC(1L, DateLib.parseDate("2024-07-01"), DateLib.parseDate("2024-07-31"));
        assertEquals("[[8,9],[9,8]]", JSONObject.parseObject(msg.getJsonStr()).getString("datas"));
    }

    @Test
    public void theCheckLogListsTheEntitysRunsOfTheTypeLatestFirst() throws Exception {
        // as genChkStkLog writes a check's run and trdgCheckStockData / trdgUpdateStockCost read them
        CawDs.runUpdate("insert into chkstklog (beId, logType, asAt, beginTime, endDate, status, runInfo) values"
                + " (1, 'manual', '2024-03-31', '2024-04-01 09:00:00', '2024-04-01 09:01:00', 1, ''),"
                + " (1, 'manual', '2024-04-30', '2024-05-01 09:00:00', '2024-05-01 09:01:00', 0, 'refused'),"
                + " (2, 'manual', '2024-04-30', '2024-05-02 09:00:00', '2024-05-02 09:01:00', 1, '')");
        // Entity 2's row is excluded and the two runs of entity 1 remain. The later one, with
        // runInfo "refused", comes first.
        SqlTable log = new CostEJB().getChkStkLog(1L, 10, "manual");
        assertEquals(2, log.size());
        assertEquals("refused", log.getString(1, "runInfo"));
    }

    @Test
    public void clearingTheRunsDataClearsTheCostsItWorkedOutToTheEnd() throws Exception {
        // as a close clears them before it prices the period again (clearUc through 9999-12-31)
        TestResponses.install();
        assertEquals(200, new CostEJB().wsClearClacData(1L).getStatus());
        // The delivery's computed cost is reset to 0. The receipt keeps the 6 it was written with.
        assertEquals(0, uc("dn", 21), 1e-9);
        assertEquals(6, uc("an", 11), 1e-9);
    }

    @Test
    public void theBatchUpdateTakesTheLatestReceiptsPricePerBasicUnit() throws Exception {
        // Receipt AN31 takes one unit of price 72 (12 basic units) at 60 with disc 10. Then 60 ×
        // 0.9 / 12 = 4.5 per basic unit, which lands on basic price 71.
        CawDs.runUpdate("insert into mainan (id, beId, code, status, tDate, rate) values (31, 1, 'AN31', 'Y', '2024-01-10', 1);"
                + " insert into price (id, hId, unitId, ratioN, ratioD) values (72, 5, 2, 12, 1);"
                + " insert into ant (hId, itemNo, proId, unitId, qty, up, disc) values (31, 1, 5, 72, 1, 60, 10)");
        assertEquals(2, CawDs.getSqlResult("call update_price_uc(1, 1, 5, '2024-02-01', 'latestGrn')").getInteger(1, "updCount"));
        assertEquals(4.5, CawDs.getSqlResult("select basicUc from price where id = 71").getDouble(1, "basicUc"), 1e-9);
    }

    @Test
    public void closingFreezesThePeriodAndReversingReleasesIt() throws Exception {
        // The last argument 0 closes the period: gpallstock holds the period-end quantity 7 and
        // both movements become frozen. The last argument 1 deletes gpallstock and unfreezes them.
        CawDs.runUpdate("call upgpallstk(1, '2024-03-01', '2024-03-31', 1, 0)");
        SqlTable frozen = CawDs.getSqlResult("select qty from gpallstock where beId = 1 and proId = 5 and dateAsAt = '2024-03-31'");
        assertEquals(7, frozen.getDouble(1, "qty"), 1e-9);
        assertEquals(2, CawDs.getSqlResult("select count(1) as c from allstock where frozen = '1'").getInteger(1, "c"));
        CawDs.runUpdate("call upgpallstk(1, '2024-03-01', '2024-03-31', 1, 1)");
        assertEquals(0, CawDs.getSqlResult("select count(1) as c from gpallstock").getInteger(1, "c"));
        assertEquals(0, CawDs.getSqlResult("select count(1) as c from allstock where frozen = '1'").getInteger(1, "c"));
    }
}
