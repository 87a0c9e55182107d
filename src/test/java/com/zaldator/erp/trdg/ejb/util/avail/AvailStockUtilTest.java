package com.zaldator.erp.trdg.ejb.util.avail;

import static org.junit.Assert.assertEquals;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.share.data.SqlTable;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The stock level view's products (the third table of viewAvailStock, which JViewLvlBean finds by proId): each product's
 * own id, unit and description, with its reorder level and maximum available in its stock unit.
 */
public class AvailStockUtilTest {
    private static final String DB = "erp_test_availstock";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop(DB);
    }

    @Test
    public void theProductsCarryTheirOwnIdAndLevelsInTheStockUnit() throws Exception {
        // product 5 (pro's own proId column 0) in PC, with its reorder level 3 DZ and maximum 4 BX of 10
        CawDs.runUpdate("insert into dept (id, code) values (1, 'BE1'); insert into befile (id, beId) values (1, 1);"
                + " insert into unit (id, code) values (1, 'PC'), (2, 'BX'), (3, 'DZ'); insert into loc (id, code) values (1, 'L1');"
                + " insert into pro (id, code, `desc`, unitId) values (5, 'G7P1', 'Glue', '1');"
                + " insert into proco (hId, rol, rolUnitId, maxAvail, maxAvailUnitId) values (5, 3, 3, 4, 2);"
                + " insert into price (hId, itemNo, unitId, ratioN, ratioD) values (5, 1, 1, 1, 1), (5, 2, 2, 10, 1), (5, 3, 3, 12, 1);"
                + " insert into allstock (beId, proId, locId, qty, status, tDate, tranType, tranId) values (1, 5, 1, 25, 'Y', '2026-03-01', 'os', 1)");
        SqlTable pro = AvailStockUtil.viewAvailStock(1L, 1, 0, "1", "2026-12-31", "", "").get(2);
        assertEquals(1, pro.size());
        assertEquals(5L, pro.getLong(1, "proId"));
        assertEquals("PC", pro.getString(1, "unitCode"));
        assertEquals("Glue", pro.getString(1, "desc"));
        assertEquals(36, pro.getDouble(1, "rol2"), 0);
        assertEquals(40, pro.getDouble(1, "maxAvail2"), 0);
    }
}
