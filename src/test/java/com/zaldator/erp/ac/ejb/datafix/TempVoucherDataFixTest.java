/*
 * Tests TempVoucherDataFix.run on rows inserted straight into the database. One test checks that a
 * batch-generated stock voucher in mainstk and stkt moves to actempvoucher and actempvoucheracc.
 * The other checks that lines moved from maint and mainstk stay on their own temporary voucher
 * when a new id equals an old one. The clear helper resets the tables between runs, since both
 * tests share one database.
 */
package com.zaldator.erp.ac.ejb.datafix;

import static org.junit.Assert.assertEquals;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.share.data.SqlTable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The start's data fix moves a batch-generated stock voucher (mainstk, which has no due date) to the temporary vouchers. */
public class TempVoucherDataFixTest {

    private static final String DB = "erp_test_tempvoucher";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop(DB);
    }

    @Test
    public void movesABatchGeneratedStockVoucher() throws Exception {
        // Stock voucher 71 has a sumJLId and two lines; voucher 72 has sumJLId 0 and no lines.
        CawDs.runUpdate("insert into mainstk (id, beId, code, sumJLId) values (71, 1, 'SV71', 71), (72, 1, 'SV72', 0);"
                + " insert into stkt (id, hId, itemNo, accId, c_d, amt, domAmt) values (81, 71, 1, 5, -1, 12.5, 12.5), (82, 71, 2, 6, 1, 12.5, 12.5)");
        new TempVoucherDataFix().run();
        // Only 71 moves: one temporary voucher coded SV71 under accDFS with both lines. mainstk
        // keeps only 72, and stkt is left empty.
        SqlTable voucher = CawDs.getSqlResult("select id, code, accDFModule, orgJLId from actempvoucher");
        assertEquals(1, voucher.size());
        assertEquals("SV71", voucher.getString(1, "code"));
        assertEquals("accDFS", voucher.getString(1, "accDFModule"));
        assertEquals(2, CawDs.getSqlResult("select id from actempvoucheracc where accDFModule = 'accDFS' and hId = " + voucher.getLong(1, "id")).size());
        assertEquals(1, CawDs.getSqlResult("select id from mainstk").size());
        assertEquals(0, CawDs.getSqlResult("select id from stkt").size());
    }

    @Test
    public void keepsMovedLinesOnTheirOwnVoucherWhenANewIdEqualsAStockVouchersOldId() throws Exception {
        // The first test may already have run and left its rows behind, so this test starts from
        // cleared tables.
        clear();
        try {
            // the journal JV5 becomes temporary voucher 1, the id that the stock voucher SV1 had
            CawDs.runUpdate("insert into maint (id, beId, code, batchGen) values (5, 1, 'JV5', 1);"
                    + " insert into detailt (id, hId, itemNo, accId, c_d, amt, domAmt) values (91, 5, 1, 5, 1, 10, 10);"
                    + " insert into mainstk (id, beId, code, sumJLId) values (1, 1, 'SV1', 1);"
                    + " insert into stkt (id, hId, itemNo, accId, c_d, amt, domAmt) values (92, 1, 1, 6, -1, 10, 10)");
            new TempVoucherDataFix().run();
            // Ordered by account, the line on account 5 comes from JV5 and the line on account 6
            // from SV1. Each line must name its own voucher, so neither code appears twice.
            SqlTable lines = CawDs.getSqlResult("select b.code from actempvoucheracc a, actempvoucher b where a.hId = b.id order by a.accId");
            assertEquals(2, lines.size());
            assertEquals("JV5", lines.getString(1, "code"));
            assertEquals("SV1", lines.getString(2, "code"));
        } finally {
            clear();
        }
    }

    /**
     * Drops any suffixed tables that exist and empties the temporary vouchers and source tables,
     * so the fix can run again on fresh rows.
     */
    private static void clear() throws Exception {
        CawDs.runUpdate("drop table if exists maint_201293, detailt_201293, mainstk_201293, stkt_201293, extmaint_201293, extdetailt_201293;"
                + " truncate table actempvoucher; truncate table actempvoucheracc;"
                + " delete from maint; delete from detailt; delete from mainstk; delete from stkt");
    }
}
