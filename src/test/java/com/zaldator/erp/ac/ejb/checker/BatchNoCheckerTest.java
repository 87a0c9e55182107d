package com.zaldator.erp.ac.ejb.checker;

import static org.junit.Assert.assertEquals;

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
 * batchNoManagement), which takes the new number.
 */
public class BatchNoCheckerTest {

    private static final String DB = "erp_test_batchno";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        CawDs.runUpdate("insert into befile (beId, enableBatchNoControl) values (1, 1)");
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

    private static void save(String batchNo) {
        SqlTable maint = new SqlTable();
        for (String field : new String[] {"beId", "id"}) {
            maint.addField(new SqlTableField(field, Long.class));
        }
        maint.addField(new SqlTableField("batchNo", String.class));
        maint.addRow();
        maint.setValue(1, "beId", 1L);
        maint.setValue(1, "id", 7L);
        maint.setValue(1, "batchNo", batchNo);
        SqlEntity entity = new SqlEntity();
        entity.setMainData(maint);
        SeSaveParam param = new SeSaveParam("jl");
        param.setSqlEntity(entity);
        new BatchNoChecker().insertBatchNo(param);
    }

    @Test
    public void aVoucherSavedAgainKeepsOneRecordWithItsNewBatchNumber() {
        save("B-MAR");
        save("B-APR");
        SqlTable rows = CawDs.getSqlResult("select code from batchnomanagement where beId = 1 and fromModule = 'jl' and hId = 7");
        assertEquals(1, rows.size());
        assertEquals("B-APR", rows.getString(1, "code"));
    }
}
