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
        CawDs.runUpdate("insert into mainstk (id, beId, code, sumJLId) values (71, 1, 'SV71', 71), (72, 1, 'SV72', 0);"
                + " insert into stkt (id, hId, itemNo, accId, c_d, amt, domAmt) values (81, 71, 1, 5, -1, 12.5, 12.5), (82, 71, 2, 6, 1, 12.5, 12.5)");
        new TempVoucherDataFix().run();
        SqlTable voucher = CawDs.getSqlResult("select id, code, accDFModule, orgJLId from actempvoucher");
        assertEquals(1, voucher.size());
        assertEquals("SV71", voucher.getString(1, "code"));
        assertEquals("accDFS", voucher.getString(1, "accDFModule"));
        assertEquals(2, CawDs.getSqlResult("select id from actempvoucheracc where accDFModule = 'accDFS' and hId = " + voucher.getLong(1, "id")).size());
        assertEquals(1, CawDs.getSqlResult("select id from mainstk").size());
        assertEquals(0, CawDs.getSqlResult("select id from stkt").size());
    }
}
