package com.zaldator.erp.ac.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.share.util.TestNaming;
import com.zaldator.erp.ac.share.interfaces.local.VoucherLocal;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The start's data fix regenerates the vouchers of the rules that datafix_203015 lists. */
public class DomAmtDiffVoucherDataFixTest {

    private static final String DB = "erp_test_domamtdiffvoucher";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop(DB);
    }

    /** A regeneration that fails fails the fix, so that the start does not record it as done and runs it again. */
    @Test(expected = RuntimeException.class)
    public void aFailedRegenerationFailsTheFix() throws Exception {
        CawDs.runUpdate("create table datafix_203015 (id int, hId int); insert into datafix_203015 values (1, 7), (2, 8)");
        TestNaming.bind("ce01_ac/VoucherEJB", VoucherLocal.class, java.lang.reflect.Proxy.newProxyInstance(
                VoucherLocal.class.getClassLoader(), new Class<?>[] {VoucherLocal.class}, (proxy, method, args) -> {
                    throw new IllegalStateException("voucher rule " + args[0] + " cannot be regenerated");
                }));
        new DomAmtDiffVoucherDataFix().run();
    }
}
