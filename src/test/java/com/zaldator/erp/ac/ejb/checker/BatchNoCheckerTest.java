/*
 * Tests BatchNoChecker against a scratch database where entity 1 has batch-number control and
 * governing switched on. The befile row is cached as entity 1's global setting, and a MacSearchEJB
 * with a plain SearchEJB is bound for the checker's searches. The voucher helper builds the
 * minimal jl save param. One test saves the same voucher twice and expects a single
 * batchnomanagement record carrying the later number. The other seeds a posted number and expects
 * it to be refused to another voucher while an unused number passes.
 */
package com.zaldator.erp.ac.ejb.checker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.bean.search.SearchEJB;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.util.TestNaming;
import com.zaldator.erp.core.ejb.eao.search.MacSearchEJB;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A voucher saved again under batch-number control keeps its one batch number record (found through the search
 * batchNoManagement), which takes the new number; under its governing a posted batch number (search batchNoStatus) is
 * refused to another voucher.
 */
public class BatchNoCheckerTest {

    private static final String DB = "erp_test_batchno";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        // Both flags on entity 1 must be set: control makes insertBatchNo keep records, and
        // governing makes the posted-number check apply.
        CawDs.runUpdate("insert into befile (beId, enableBatchNoControl, batchNoGovern) values (1, 1, 1)");
        // The checker reads the setting from this cache entry rather than from befile. tearDown
        // removes it so no later class sees entity 1 set up this way.
        CawCache.putObject("erp_beGlobalSetting", 1L, CawDs.getSqlResult("select * from befile where beId = 1"));
        TestNaming.bind("ce01_core/MacSearchEJB", MacSearchLocal.class, new MacSearchEJB() {
            {
                search = new SearchEJB();
            }
        });
    }

    @AfterClass
    public static void tearDown() throws Exception {
        CawCache.remove("erp_beGlobalSetting", 1L);
        TestDatabase.drop(DB);
    }

    /**
     * Builds a jl save param whose main table holds one row, row 1, with entity 1, the voucher id
     * and its batch number. No other fields are set.
     */
    private static SeSaveParam voucher(long id, String batchNo) {
        SqlTable maint = new SqlTable();
        for (String field : new String[] {"beId", "id"}) {
            maint.addField(new SqlTableField(field, Long.class));
        }
        maint.addField(new SqlTableField("batchNo", String.class));
        maint.addRow();
        maint.setValue(1, "beId", 1L);
        maint.setValue(1, "id", id);
        maint.setValue(1, "batchNo", batchNo);
        SqlEntity entity = new SqlEntity();
        entity.setMainData(maint);
        SeSaveParam param = new SeSaveParam("jl");
        param.setSqlEntity(entity);
        return param;
    }

    @Test
    public void aVoucherSavedAgainKeepsOneRecordWithItsNewBatchNumber() {
        new BatchNoChecker().insertBatchNo(voucher(7, "B-MAR"));
        // Same voucher id 7 as the line above with a different number, so the second call must
        // update the record that the first one made.
        new BatchNoChecker().insertBatchNo(voucher(7, "B-APR"));
        SqlTable rows = CawDs.getSqlResult("select code from batchnomanagement where beId = 1 and fromModule = 'jl' and hId = 7");
        // Exactly one row for jl voucher 7 shows the second save reused the record. Its code,
        // B-APR, shows the record took the new number.
        assertEquals(1, rows.size());
        assertEquals("B-APR", rows.getString(1, "code"));
    }

    @Test
    public void aPostedBatchNumberIsRefusedToAnotherVoucher() throws Exception {
        // B-POST is already posted (postStatus 'Y') for voucher 8.
        CawDs.runUpdate("insert into batchnomanagement (beId, code, fromModule, hId, postStatus) values (1, 'B-POST', 'jl', 8, 'Y')");
        // A non-null result is the refusal. Voucher 9 passes with B-OPEN, which has no record at
        // all.
        assertNotNull(new BatchNoChecker().revaluationCheckingBeforeSave(voucher(9, "B-POST")));
        assertNull(new BatchNoChecker().revaluationCheckingBeforeSave(voucher(9, "B-OPEN")));
    }
}
