/*
 * Tests two schedule-source calculations on a seeded database. wsAssignSubRoute takes a vdst table
 * as JSON and returns the lines with a route line's id and description filled in. The database
 * function consignvehd_calc_outstand gives how much of a consignment delivery line is left after
 * other schedules.
 */
package com.zaldator.erp.vehd.ejb.eao.bean;

import static org.junit.Assert.assertEquals;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.util.TestResponses;

import com.alibaba.fastjson.JSON;

import javax.ws.rs.core.Response;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A delivery schedule's sources: the route line (sub-route) a loaded delivery note takes, and what of a consignment
 * delivery is left to schedule.
 */
public class VdsEJBTest {

    private static final String DB = "erp_test_vds";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        TestResponses.install();
        // Route 1 has two lines, N1 at item 1 and S1 at item 2, both with an empty condition.
        // Consignment delivery 3 has product 1 twice: 4 with no lot and 6 with lot L2. Schedules 1
        // and 2 carry 1.5 and 1 of the no-lot quantity.
        CawDs.runUpdate("insert into routet (id, hId, itemNo, code, `desc`, condFormula) values (7, 1, 1, 'N1', 'North run', ''),"
                + " (8, 1, 2, 'S1', 'South run', '');"
                + " insert into maindn (id, beId, code, cusId) values (5, 1, 'DN1', 0);"
                + " insert into consigncdnt (hId, proId, lot, qty) values (3, 1, '', 4), (3, 1, 'L2', 6);"
                + " insert into mainvds (id, beId) values (1, 1), (2, 1);"
                + " insert into vdsprot (hId, sourceType, sourceId, proId, sourceLot, qty) values (1, 'consignCdn', 3, 1, '', 1.5),"
                + " (2, 'consignCdn', 3, 1, '', 1)");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop(DB);
    }

    @Test
    public void aLoadedNoteTakesItsRouteLineAsItsSubRoute() {
        // the caller names the notes alone, without a route description column
        String tranInfo = "{\"name\":\"vdst\",\"fields\":[{\"name\":\"sourceType\",\"fieldClassName\":\"java.lang.String\"},"
                + "{\"name\":\"sourceId\",\"fieldClassName\":\"java.lang.Long\"}],\"datas\":[[\"dn\",5]]}";
        // The reply entity is the lines as JSON, which is parsed back into a SqlTable.
        Response response = new VdsEJB().wsAssignSubRoute(1, 1, tranInfo, 1);
        SqlTable lines = JSON.parseObject(response.getEntity().toString(), SqlTable.class);
        assertEquals(1, lines.size());
        assertEquals("North run", lines.getString(1, "routeDesc"));
        assertEquals(7L, lines.getLong(1, "subRouteId"));
    }

    @Test
    public void aConsignmentDeliveryIsOutstandingLessWhatTheOtherSchedulesCarry() {
        // Asked for schedule 2, delivery 3, product 1 and no lot: 4 delivered less the 1.5 on
        // schedule 1 gives 2.5. Schedule 2's own 1 and the L2 lot's 6 are not subtracted.
        SqlTable left = CawDs.getSqlResult("select consignvehd_calc_outstand(1, 'vds', 2, 'consignCdn', 3, 1, '') as qty");
        assertEquals(2.5, left.getDouble(1, "qty"), 0);
    }
}
