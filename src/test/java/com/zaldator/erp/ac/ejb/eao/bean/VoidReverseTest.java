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

    /** The followers whose vouchers a save of AR transaction 5 rebuilds. */
    private static int followers() {
        return ((SqlTable) new VoucherGenImpl().checkBatchVoucher(0, 1, "arTran", 5, "accDF", new HashMap<>(), null)).size();
    }
}
