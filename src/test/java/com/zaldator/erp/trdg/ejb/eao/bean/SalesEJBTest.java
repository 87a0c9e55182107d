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
        assertEquals(3, sales.getUpdateUplist(1, "", "-1,1").size());
        SqlTable filtered = sales.getUpdateUplist(1, "(`proId`,`unitId`) values (2,12),(3,13)", "-1,1");
        assertEquals(2, filtered.size());
        assertEquals(2L, filtered.getLong(1, "proId"));
        assertEquals(3L, filtered.getLong(2, "proId"));
        assertEquals(0, sales.getUpdateUplist(1, "(proId,unitId) values (0,0)", "-1,1").size());
    }
}
