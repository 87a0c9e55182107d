/*
 * Checks CommonEJB.getLotnoList, which takes product and lot ids as XML. For each lot it returns
 * the product's stock method, the lot's unit cost and the ratio of the lot's unit. Setup gives
 * product 1 the stkMth "exact" and two lotcost rows. Lot 7 has unitId 5, matching price row 5 with
 * ratioN 12. Lot 8 has unitId 0, which matches no price row. User 1 is put into CawContext before
 * the call.
 */
package com.zaldator.erp.trdg.ejb.eao.bean;

import static org.junit.Assert.assertEquals;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.erp.core.share.util.MacXMLUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A picked lot's details (lotnoInfo), which a lot stock take reads to cost an exact-cost product's line. */
public class CommonEJBTest {

    private static final String DB = "erp_test_trdgcommon";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        CawDs.runUpdate("insert into pro (id, beId, code) values (1, 1, 'BOLT');"
                + " insert into proco (id, hId, beId, useLotno, stkMth) values (1, 1, 1, 1, 'exact');"
                + " insert into price (id, hId, unitId, ratioN, ratioD) values (5, 1, 2, 12, 1);"
                + " insert into lotcost (id, beId, proId, lotno, unitId, up, curId, rate) values (7, 1, 1, 'B7', 5, 6.25, 1, 1),"
                + " (8, 1, 1, 'B8', 0, 4.35, 1, 1)");
        UserDto user = new UserDto();
        user.setUid(1L);
        CawContext.setUser(user);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop(DB);
    }

    @Test
    public void aPickedLotGivesItsCostAndItsUnitsRatio() {
        SqlTable line = new SqlTable();
        line.addField(new SqlTableField("proId", Long.class));
        line.addField(new SqlTableField("lotNoId", Long.class));
        // Lots 7 and 8 become two rows of proId 1. The result's row order is not assumed, so each
        // row below is matched by its lotNoId.
        for (long lot : new long[] {7L, 8L}) {
            int row = line.addRow();
            line.setValue(row, "proId", 1L);
            line.setValue(row, "lotNoId", lot);
        }
        // Only proId and lotNoId are written into the XML string.
        SqlTable info = new CommonEJB().getLotnoList("1", MacXMLUtil.buildXmlString(line, new String[] {"proId", "lotNoId"}));
        assertEquals(2, info.size());
        for (int rec = 1; rec <= 2; rec++) {
            boolean boxed = info.getLong(rec, "lotNoId") == 7L;
            assertEquals("exact", info.getValueStr(rec, "stkMth"));
            assertEquals(boxed ? 6.25 : 4.35, info.getDouble(rec, "up"), 1e-9);
            // Lot 7 gets ratio 12 over 1 from price row 5. Lot 8, whose unit 0 has no price row,
            // is expected to come back with ratio 1 over 1.
            assertEquals(boxed ? 12 : 1, info.getInteger(rec, "ratioN"));
            assertEquals(1, info.getInteger(rec, "ratioD"));
        }
    }
}
