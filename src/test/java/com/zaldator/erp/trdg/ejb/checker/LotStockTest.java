/*
 * Tests StockCheckerUtil.reGenLotnoTable, which returns a product's lots in stock for each
 * location. The data is lot 7 of product 5: 10 received at location 1, then 4 moved from location
 * 1 to location 2 by a consignment delivery, then the same 4 moved back by a consignment return
 * two days later. The balance at each location depends on whether the return's rows are counted at
 * the day asked for.
 */
package com.zaldator.erp.trdg.ejb.checker;

import static org.junit.Assert.assertEquals;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.erp.core.share.util.MacXMLUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The lots in stock that a stock-out document allots from (LotnoLib): a lot consigned and returned later. */
public class LotStockTest {

    private static final String DB = "erp_test_lot_stock";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        CawDs.runUpdate("insert into lotcost (id, beId, proId, lotno) values (7, 1, 5, 'L7');"
                + " insert into allstock (beId, proId, locId, lotNoId, qty, status, tDate, tranType, tranId) values"
                + " (1, 5, 1, 7, 10, 'Y', '2026-12-01', 'os', 1), (1, 5, 1, 7, -4, 'Y', '2026-12-01', 'consignCdn', 1),"
                + " (1, 5, 2, 7, 4, 'Y', '2026-12-01', 'consignCdn', 1), (1, 5, 2, 7, -4, 'Y', '2026-12-03', 'consignCsr', 1),"
                + " (1, 5, 1, 7, 4, 'Y', '2026-12-03', 'consignCsr', 1)");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop(DB);
    }

    /**
     * Returns the qty of the first row at the given location, or 0 when there is no row for it. An
     * absent location and a zero balance therefore read alike.
     */
    private static double qtyAt(SqlTable lots, long locId) {
        for (int rec = 1; rec <= lots.size(); rec++) {
            if (lots.getLong(rec, "locId") == locId) {
                return lots.getDouble(rec, "qty");
            }
        }
        return 0;
    }

    @Test
    public void aLaterReturnLeavesTheBalanceBeforeItAndCountsOnItsDate() {
        SqlTable pro = new SqlTable();
        pro.addField(new SqlTableField("proId", Long.class));
        pro.addField(new SqlTableField("locId", Long.class));
        pro.setValue(pro.addRow(), "proId", 5L);
        // One product row with proId 5 and locId unset, turned into the XML that reGenLotnoTable
        // takes as its product list.
        String proXml = MacXMLUtil.buildXmlString(pro, new String[] {"proId", "locId"});

        // On the day between delivery and return, location 1 gives 10 - 4 = 6 because the return's
        // later +4 is left out. Location 2 gives 4 - 4 = 0 because the return's later -4 is
        // counted.
        SqlTable before = StockCheckerUtil.reGenLotnoTable("1", proXml, "2026-12-02", "1", "consignCdn", "0", "-1", 0);
        assertEquals(6, qtyAt(before, 1), 1e-9);
        assertEquals(0, qtyAt(before, 2), 1e-9); // a later stock-out is counted, as before

        // On the return's own day its +4 counts as well, so location 1 gives 10 - 4 + 4 = 10 and
        // location 2 stays at 0.
        SqlTable after = StockCheckerUtil.reGenLotnoTable("1", proXml, "2026-12-03", "1", "consignCdn", "0", "-1", 0);
        assertEquals(10, qtyAt(after, 1), 1e-9);
        assertEquals(0, qtyAt(after, 2), 1e-9);
    }
}
