/*
 * Checks that PostUnpostEJB.doPost posts only the vouchers it is handed, even when another voucher
 * shares their source id. The test sets a user in CawContext and inserts three monthly vouchers of
 * one fixed asset plus one AR voucher with the same sTranId 1. It passes January's asset voucher
 * and the AR voucher to doPost, then reads back postStatus for all four.
 */
package com.zaldator.erp.ac.ejb.eao.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.share.data.SqlTable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Posting (acPostUnpost) one period's voucher of a document that makes one voucher a period. */
public class PostUnpostEJBTest {

    /**
     * The database is created once before the test and dropped after it, so the rows inserted by
     * the test need no cleanup of their own.
     */
    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create("erp_test_postunpost");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop("erp_test_postunpost");
    }

    @Test
    public void postingJanuaryOfAnAssetLeavesItsLaterMonthsUnpostedAndPostsAnotherModulesDocumentOfItsId() throws Exception {
        // doPost runs with the user set in CawContext, and the test fills only uid 1 on that user.
        UserDto user = new UserDto();
        user.setUid(1L);
        CawContext.setUser(user);
        // asset FA1 and its vouchers of January, February and March
        CawDs.runUpdate("insert into famainfa (id, beId, code, status) values (1, 1, 'FA1', 'Y');"
                + " insert into maint (id, beId, code, ce01Module, sTranId, tDate, status, postStatus) values"
                + " (11, 1, 'FA1-1', 'faFixedAsset', 1, '2026-01-31', 'Y', 'U'), (12, 1, 'FA1-2', 'faFixedAsset', 1, '2026-02-28', 'Y', 'U'),"
                + " (13, 1, 'FA1-3', 'faFixedAsset', 1, '2026-03-31', 'Y', 'U');"
                // AR transaction AR1 of the same id, posted in the same run
                + " insert into mainartran (id, beId, code, status) values (1, 1, 'AR1', 'Y');"
                + " insert into maint (id, beId, code, ce01Module, sTranId, tDate, status, postStatus) values (14, 1, 'AR1', 'arTran', 1, '2026-01-31', 'Y', 'U')");
        // The list carries the per-row columns that doPost is given: module, source id, voucher id
        // as jlId and batch number. Only vouchers 11 and 14 are in it, so 12 and 13 must keep U.
        SqlTable list = CawDs.getSqlResult("select ce01Module, sTranId, id as jlId, batchNo from maint where id in (11, 14) order by id");
        SqlTable result = new PostUnpostEJB().doPost(1, true, list);
        // The first row's message is the assertion text, so a failed post reports the reason
        // doPost gave.
        assertTrue(result.getString(1, "message"), result.getBoolean(1, "status"));
        // Ordering by id maps rows 1 to 4 onto vouchers 11 to 14. January's asset voucher and the
        // AR voucher become P, while February and March stay U, so the post goes by voucher and
        // not by the shared sTranId.
        SqlTable status = CawDs.getSqlResult("select postStatus from maint where id in (11, 12, 13, 14) order by id");
        assertEquals("P", status.getString(1, "postStatus"));
        assertEquals("U", status.getString(2, "postStatus"));
        assertEquals("U", status.getString(3, "postStatus"));
        assertEquals("P", status.getString(4, "postStatus"));
    }
}
