/*
 * Tests getUpdateSumJLSql on two temporary vouchers seeded in setUp: stock voucher 41 (module dn,
 * accDFModule accDFS) and document voucher 42 (module siso, accDF). Each call runs after setting
 * @ID, and the test checks which of the two temporary vouchers get that id and a posted status.
 */
package com.zaldator.erp.ac.ejb.checker.voucher;

import static org.junit.Assert.assertEquals;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.share.data.SqlTable;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A stock voucher is made posted when acBatchGenJL generates it, and its temporary voucher, which post P&L checks, is
 * marked posted with it; a document's temporary voucher waits for acPostUnpost's posting.
 */
public class StockVoucherPostStatusTest {

    private static final String DB = "erp_test_stockvoucher";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        // Both rows start unposted ('U') with lastModifyUid 3, so the outcome depends only on
        // module and accDFModule.
        CawDs.runUpdate("insert into actempvoucher (id, beId, ce01Module, sTranId, accDFModule, status, postStatus, lastModifyUid)"
                + " values (41, 1, 'dn', 5, 'accDFS', 'Y', 'U', 3), (42, 1, 'siso', 6, 'accDF', 'Y', 'U', 3)");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop(DB);
    }

    @Test
    public void theTemporaryVoucherOfAStockVoucherIsPosted() throws Exception {
        // @ID is set in the same runUpdate, so the generated SQL links 41 to voucher 31 and 42 to
        // voucher 32.
        CawDs.runUpdate("set @ID = 31; " + VoucherLib.getUpdateSumJLSql(1L, "dn", List.of(5L), List.of(41L), "accDFS"));
        CawDs.runUpdate("set @ID = 32; " + VoucherLib.getUpdateSumJLSql(1L, "siso", List.of(6L), List.of(42L), "accDF"));
        // Ordered by id, row 1 is 41 and row 2 is 42. Only 41 (accDFS) becomes 'P', with postUid
        // taken as 3, the lastModifyUid seeded for it; 42 gets its sumJLId but stays 'U'.
        SqlTable temp = CawDs.getSqlResult("select sumJLId, postStatus, postUid from actempvoucher order by id");
        assertEquals(31L, temp.getLong(1, "sumJLId"));
        assertEquals("P", temp.getString(1, "postStatus"));
        assertEquals(3L, temp.getLong(1, "postUid"));
        assertEquals(32L, temp.getLong(2, "sumJLId"));
        assertEquals("U", temp.getString(2, "postStatus"));
    }
}
