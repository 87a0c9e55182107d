package com.zaldator.erp.consign.ejb.eao.bean;

import static org.junit.Assert.assertEquals;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.share.data.SqlTable;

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
        CawDs.runUpdate("insert into loc (id, code, locTypeId) values (1, 'WH', 2), (2, 'CONS', 3);"
                + " insert into consignmaincdn (id, code, cusId) values (1, 'CDN1', 4);"
                + " insert into consigncdnt (hId, proId, lot, qty, locId, alocId) values (1, 5, 'A', 7, 1, 2)");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop(DB);
    }

    @Test
    public void aReturnLoadsADeliveryLineWithTheTypesOfBothItsLocations() {
        SqlTable picked = CawDs.getSqlResult("select hId, proId, lot from consigncdnt");
        SqlTable line = new ConsignEJB().getConsFooter(0, 1, "consignCdnfooter", picked, 4, 0, "2026-12-13", 0, "consignCsr", 0, 0).get(0);
        assertEquals(7, line.getDouble(1, "outQty"), 1e-9);
        assertEquals(2, line.getLong(1, "locTypeId"));
        assertEquals(3, line.getLong(1, "alocTypeId"));
    }
}
