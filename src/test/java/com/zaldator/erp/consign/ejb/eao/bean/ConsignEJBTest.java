/*
 * Checks what ConsignEJB.getConsFooter loads when one consignment document is built from another.
 * The result is a list of tables: index 0 holds the lines, 3 the headers and 4 the lots, and the
 * lot table is run through LotnoUtil.reCalcLotnoInfo before its balances are read. Setup seeds two
 * locations, two deliveries with their lots, two earlier returns, a product's expiry setting and
 * two orders, and the tests only read these rows.
 */
package com.zaldator.erp.consign.ejb.eao.bean;

import static org.junit.Assert.assertEquals;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.erp.trdg.share.util.LotnoUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A consignment return loads the line of a delivery to a customer's consignment location: the line comes with the
 * types of both its locations, which the return reads to swap them.
 */
public class ConsignEJBTest {

    private static final String DB = "erp_test_consign_cdn";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        // Location 1 has type 2 and location 2 has type 3. Delivery 1's line moves 7 of product 5
        // from location 1 to 2, with one lot of 2 in unit 9 (price ratio 12/1). Delivery 2 carries
        // lots 7 (3) and 8 (2), from which return 3 took 2 of lot 7 on its line and return 4 took
        // 1 of lot 8 in its lot table.
        CawDs.runUpdate("insert into loc (id, code, locTypeId) values (1, 'WH', 2), (2, 'CONS', 3);"
                + " insert into consignmaincdn (id, code, cusId) values (1, 'CDN1', 4);"
                + " insert into consigncdnt (hId, proId, lot, qty, locId, alocId, footerKey) values (1, 5, 'A', 7, 1, 2, 'k');"
                + " insert into price (id, hId, ratioN, ratioD) values (9, 5, 12, 1);"
                + " insert into consigncdntlot (hId, footerKey, proId, unitId, qty, lotNoId) values (1, 'k', 5, 9, 2, 3);"
                + " insert into consignmaincdn (id, code, cusId) values (2, 'CDN2', 4);"
                + " insert into consigncdnt (hId, proId, lot, qty, footerKey) values (2, 6, 'B', 5, 'k2');"
                + " insert into consigncdntlot (hId, footerKey, proId, qty, lotNoId) values (2, 'k2', 6, 3, 7), (2, 'k2', 6, 2, 8);"
                + " insert into consigncsrt (hId, sourceType, sourceId, proId, sourceLot, qty, lotNoId, footerKey)"
                + " values (3, 'consignCdn', 2, 6, 'B', 2, 7, 'r1'), (4, 'consignCdn', 2, 6, 'B', 1, 0, 'r2');"
                + " insert into consigncsrtlot (hId, footerKey, proId, qty, lotNoId) values (4, 'r2', 6, 1, 8);"
                + " insert into cust (id, hId, man) values (6, 4, 'Ms Lee');"
                + " insert into proco (hId, beId, expDay, expDayUnit) values (5, 0, 30, 'month');"
                + " insert into consignmainco (id, code, cusId, manId) values (5, 'CO5', 4, 0), (6, 'CO6', 4, 6);"
                + " insert into consigncot (hId, proId, lot, qty) values (5, 5, 'A', 3), (6, 5, 'A', 2)");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop(DB);
    }

    @Test
    public void aReturnLoadsADeliveryLineWithTheTypesOfBothItsLocations() {
        SqlTable picked = CawDs.getSqlResult("select hId, proId, lot from consigncdnt");
        // Row 1 is delivery 1's line, so its quantity is 7 and its location types are 2 and 3.
        SqlTable line = new ConsignEJB().getConsFooter(0, 1, "consignCdnfooter", picked, 4, 0, "2026-12-13", 0, "consignCsr", 0, 0).get(0);
        assertEquals(7, line.getDouble(1, "outQty"), 1e-9);
        assertEquals(2, line.getLong(1, "locTypeId"));
        assertEquals(3, line.getLong(1, "alocTypeId"));
    }

    @Test
    public void aDeliveryNoteLoadsADeliveryLineWithItsProductsExpiryDaysOrNoneWithout() {
        SqlTable picked = CawDs.getSqlResult("select hId, proId, lot from consigncdnt");
        SqlTable lines = new ConsignEJB().getConsFooter(0, 1, "consignCdnfooter", picked, 4, 0, "2026-12-13", 0, "dn", 0, 0).get(0);
        assertEquals(30, lines.getLong(1, "expDay"));
        assertEquals("month", lines.getString(1, "expDayUnit"));
        // Delivery 2's product 6 has no proco row, so its expiry days come back as 0.
        assertEquals(0, lines.getLong(2, "expDay"));
    }

    @Test
    public void aReturnLoadsADeliverysLotsWithTheirUnitsRatios() {
        SqlTable picked = CawDs.getSqlResult("select hId, proId, lot from consigncdnt");
        SqlTable lots = LotnoUtil.reCalcLotnoInfo(new ConsignEJB().getConsFooter(0, 1, "consignCdnfooter", picked, 4, 0, "2026-12-13", 0,
                "consignCsr", 0, 0).get(4), 2, 2);
        // The lot's 2 units at a ratio of 12/1 give 2 × 12 = 24 in basic units.
        assertEquals(24, lots.getDouble(1, "qty_basic_bal"), 1e-9);
        assertEquals(false, lots.getBoolean(1, "dualUnitChanged"));
    }

    @Test
    public void aDeliveryLoadsAnOrdersHeaderWithItsContactByNameOrNoneWithout() {
        SqlTable picked = CawDs.getSqlResult("select hId, proId, lot from consigncot order by hId");
        SqlTable headers = new ConsignEJB().getConsFooter(0, 1, "consignCofooter", picked, 4, 0, "2026-12-13", 0, "consignCdn", 0, 0).get(3);
        // Order 5 has manId 0 and no contact row, so its manCode is empty, while order 6 takes its
        // contact's name.
        assertEquals("", headers.getString(1, "manCode"));
        assertEquals("Ms Lee", headers.getString(2, "manCode"));
    }

    @Test
    public void aReturnLoadsTheRestOfADeliverysLotsLessWhatOtherReturnsTookOfEach() {
        // return 3 keeps its lot on its line, return 4 in its lot table
        SqlTable picked = CawDs.getSqlResult("select hId, proId, lot from consigncdnt where hId = 2");
        SqlTable lots = LotnoUtil.reCalcLotnoInfo(new ConsignEJB().getConsFooter(0, 1, "consignCdnfooter", picked, 4, 0, "2026-12-13", 0,
                "consignCsr", 0, 0).get(4), 2, 2);
        // Lot 7 delivered 3 less the 2 taken by return 3 leaves 1; lot 8 delivered 2 less return
        // 4's 1 leaves 1.
        assertEquals(1, lots.getDouble(1, "qty_bal"), 1e-9);
        assertEquals(1, lots.getDouble(2, "qty_bal"), 1e-9);
        // With 4 as the eighth argument, return 4's own take is left out, so lot 8 shows its full
        // 2 again.
        lots = LotnoUtil.reCalcLotnoInfo(new ConsignEJB().getConsFooter(0, 1, "consignCdnfooter", picked, 4, 0, "2026-12-13", 4,
                "consignCsr", 0, 0).get(4), 2, 2);
        assertEquals(2, lots.getDouble(2, "qty_bal"), 1e-9);
    }
}
