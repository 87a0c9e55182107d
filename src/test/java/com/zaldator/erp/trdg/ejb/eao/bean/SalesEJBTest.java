/*
 * Tests two SalesEJB reads over price-list rows. getUpdateUplist returns a chosen list's lines,
 * optionally narrowed by a values clause of product and unit. getFreeQty reports how often a Buy X
 * Get Y break is reached and how much is given free. Setup creates list 1 with three lines,
 * products 1 to 3, each in its own unit. The second test adds list 2 for customer 7.
 */
package com.zaldator.erp.trdg.ejb.eao.bean;

import static org.junit.Assert.assertEquals;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.share.data.SqlTable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The price list update's lines (UpdateUplistBean.loadData): the chosen lists' lines, of every product when the
 * screen has no product filter (an empty proInfo), else of the filter's products and units only.
 */
public class SalesEJBTest {

    private static final String DB = "erp_test_sales_uplist";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        CawDs.runUpdate("insert into mainup (id, beId, code, upTypeId) values (1, 1, 'UPL1', 1)");
        CawDs.runUpdate("insert into upt (id, hId, proId, unitId, qty, up) values (1, 1, 1, 11, 1, 8), (2, 1, 2, 12, 1, 16), (3, 1, 3, 13, 1, 20)");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop(DB);
    }

    @Test
    public void withoutFilterEveryLineOfTheListIsLoadedElseTheFilteredProductsOnly() {
        SalesEJB sales = new SalesEJB();
        // An empty filter returns all three lines of list 1.
        assertEquals(3, sales.getUpdateUplist(1, "", "-1,1").size());
        // Filtering on (2,12) and (3,13) is expected to return those two lines, with product 2
        // first.
        SqlTable filtered = sales.getUpdateUplist(1, "(`proId`,`unitId`) values (2,12),(3,13)", "-1,1");
        assertEquals(2, filtered.size());
        assertEquals(2L, filtered.getLong(1, "proId"));
        assertEquals(3L, filtered.getLong(2, "proId"));
        // The pair (0,0) matches no line and gives an empty table.
        assertEquals(0, sales.getUpdateUplist(1, "(proId,unitId) values (0,0)", "-1,1").size());
    }

    /** A price list saved on its screen (ce01Module uplist, its lines' price origin PRO) gives its customer's free quantity. */
    @Test
    public void aPriceListsBuyXGetYRuleIsAppliedAsOftenAsItIsReachedAndGivesNoneBelow() throws Exception {
        CawDs.runUpdate("insert into mainup (id, beId, code, cusId, status, upOrigin, ce01Module, tDate) values (2, 1, 'BX1', 7, 'Y', 'PRO', 'uplist', '2024-01-01');"
                + " insert into upt (id, hId, proId, unitId, qty, up, qty1, unit1Id, qty2, unit2Id) values (4, 2, 1, 11, 6, 8, 6, 11, 2, 11)");
        SalesEJB sales = new SalesEJB();
        // 13 pieces reach the 6-piece break twice (13 / 6 = 2 whole times), so times × qty2 = 2 ×
        // 2 = 4 free.
        SqlTable reached = sales.getFreeQty(1, 7, "(`proId`,`unitId`,`qty`) values (1,11,13)", "2024-03-01", 0, "UPLIST");
        assertEquals(4, reached.getDouble(1, "times") * reached.getDouble(1, "qty2"), 0);
        // 5 is below the break: a row still comes back, with times and freeQtyPer both 0.
        SqlTable below = sales.getFreeQty(1, 7, "(`proId`,`unitId`,`qty`) values (1,11,5)", "2024-03-01", 0, "UPLIST");
        assertEquals(0, below.getDouble(1, "times"), 0);
        assertEquals(0, below.getDouble(1, "freeQtyPer"), 0);
        // Customer 8 has no such list, and no row comes back at all.
        assertEquals(0, sales.getFreeQty(1, 8, "(`proId`,`unitId`,`qty`) values (1,11,13)", "2024-03-01", 0, "UPLIST").size());
    }
}
