package com.zaldator.erp.ac.ejb.eao.bean;

import static org.junit.Assert.assertEquals;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.erp.ac.ejb.checker.voucher.VoucherGenImpl;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.HashMap;

/**
 * Voiding receipt 6 (23.60 received in advance), whose voucher names its module in ce01Module only, as a generated
 * voucher does: the void adds the reversing voucher RR0006-RV (reverse 1, its lines negated); the unvoid removes it.
 * The receipt uses AR transaction 5: while it is voided, a save of AR transaction 5 leaves it (its voucher and reversal) alone.
 */
public class VoidReverseTest {

    private static final String DB = "erp_test_voidreverse";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        CawDs.runUpdate("insert into mainrecreg (id, beId, code, tDate) values (6, 1, 'RR0006', '2026-12-16');"
                + " insert into maint (id, beId, code, tDate, status, ce01Module, sTranId) values (1, 1, 'JV0001', '2026-12-16', 'Y', 'recReg', 6);"
                + " insert into t (hId, itemNo, accId, c_d, amt, domAmt, curId) values (1, 1, 1001, -1, 23.6, 23.6, 1), (1, 2, 2201, 1, 23.6, 23.6, 1);"
                + " insert into accdfrefsource (sourceType, sourceId, tranType, tranId) values ('arTran', 5, 'recReg', 6)");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop(DB);
    }

    @Test
    public void voidAddsTheReversalAndUnvoidRemovesIt() throws Exception {
        VoidUnvoidEJB ejb = new VoidUnvoidEJB();
        ejb.doVoid(1, 1, 6, "2026-12-20 00:00:00", "recReg", "mainrecreg", "RR0006-RV", true);
        SqlTable rev = CawDs.getSqlResult("select m.code, count(*) as cnt, sum(t.amt * t.c_d) as net, min(t.amt) as amt"
                + " from maint m join t on t.hId = m.id where m.reverse = 1 and m.ce01Module = 'recReg' and m.sTranId = 6 group by m.code");
        assertEquals(1, rev.size());
        assertEquals("RR0006-RV", rev.getString(1, "code"));
        assertEquals(2, rev.getLong(1, "cnt"));
        assertEquals(-23.6, rev.getDouble(1, "amt"), 1e-9);
        assertEquals(1, CawDs.getSqlResult("select expired from mainrecreg where id = 6").getLong(1, "expired"));
        assertEquals(0, followers());

        ejb.doUnvoid(1, 1, 6, "recReg", "mainrecreg");
        assertEquals(0, CawDs.getSqlResult("select id from maint where reverse = 1").size());
        assertEquals(0, CawDs.getSqlResult("select id from mainrecreg where id = 6 and expired = 1").size());
        assertEquals(1, followers());
    }

    @Test
    public void aVoidInALaterMonthTakesThatMonthsPeriod() throws Exception {
        // receipt 7 of November (period 11), its voucher's second line without a period of its own, voided in December (period 12)
        CawDs.runUpdate("insert into accprd (id, beId, accPrdType, startDate, endDate) values (11, 1, 'monthly', '2026-11-01', '2026-11-30'),"
                + " (12, 1, 'monthly', '2026-12-01', '2026-12-31'); insert into mainrecreg (id, beId, code, tDate) values (7, 1, 'RR0007', '2026-11-26');"
                + " insert into maint (id, beId, code, tDate, status, ce01Module, sTranId, monthlyPeriodId) values (2, 1, 'JV0002', '2026-11-26', 'Y', 'recReg', 7, 11);"
                + " insert into t (hId, itemNo, accId, c_d, amt, domAmt, curId, monthlyPeriodId) values (2, 1, 1001, -1, 5, 5, 1, 11), (2, 2, 2201, 1, 5, 5, 1, 0)");
        new VoidUnvoidEJB().doVoid(1, 1, 7, "2026-12-04 00:00:00", "recReg", "mainrecreg", "RR0007-RV", false);
        SqlTable rev = CawDs.getSqlResult("select m.monthlyPeriodId as mp, t.monthlyPeriodId as tp from maint m join t on t.hId = m.id"
                + " where m.code = 'RR0007-RV' order by t.itemNo");
        assertEquals(2, rev.size());
        assertEquals(12, rev.getLong(1, "mp"));
        assertEquals(12, rev.getLong(1, "tp"));
        assertEquals(0, rev.getLong(2, "tp"));
        new VoidUnvoidEJB().doUnvoid(1, 1, 7, "recReg", "mainrecreg");
    }

    /** The followers whose vouchers a save of AR transaction 5 rebuilds. */
    private static int followers() {
        return ((SqlTable) new VoucherGenImpl().checkBatchVoucher(0, 1, "arTran", 5, "accDF", new HashMap<>(), null)).size();
    }
}
