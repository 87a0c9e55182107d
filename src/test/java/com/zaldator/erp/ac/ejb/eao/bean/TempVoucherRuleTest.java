package com.zaldator.erp.ac.ejb.eao.bean;

import static org.junit.Assert.assertEquals;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.share.data.SqlTable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.lang.reflect.Method;
import java.util.List;

/**
 * The voucher rules of the temporary vouchers that a batch generates (l_temp_accdfId, as VoucherEJB.reloadAccdfId calls it),
 * and the fields that a batch fills in its transactions and their temporary vouchers.
 */
public class TempVoucherRuleTest {

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create("erp_test_tempaccdf");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop("erp_test_tempaccdf");
    }

    @Test
    public void anExternalBatchTakesTheExternalTemporaryVouchersAndTheLedgerOneItsOwn() throws Exception {
        // a work done's temporary voucher of an accDFE rule and a sales invoice's of an accDF rule
        CawDs.runUpdate("insert into actempvoucher(beId, ce01Module, sTranId, accdfId, accDFModule, isStock) values "
                + "(1, 'wdap', 3, 7, 'accDFE', 0), (1, 'siso', 4, 8, 'accDF', 0)");
        String list = "(`ce01Module`,`sTranId`) values (''wdap'',3),(''siso'',4)";
        SqlTable ext = CawDs.getSqlResult("call l_temp_accdfId(1, '" + list + "', 0, 1)");
        assertEquals(1, ext.size());
        assertEquals(7, ext.getLong(1, "accdfId"));
        SqlTable ledger = CawDs.getSqlResult("call l_temp_accdfId(1, '" + list + "', 0, 0)");
        assertEquals(1, ledger.size());
        assertEquals(8, ledger.getLong(1, "accdfId"));
    }

    @Test
    public void aBatchOfEmptyFieldsOnlyFillsTheTransactionsEmptyNumbers() throws Exception {
        // asset 1 with no staff and department 5, and its temporary voucher 21
        CawDs.runUpdate("insert into famainfa (id, beId, code, staffId, cnDeptId) values (1, 1, 'FA1', 0, 5);"
                + " insert into actempvoucher (id, beId, ce01Module, sTranId, accDFModule, staffId, cnDeptId) values (21, 1, 'faFixedAsset', 1, 'accDF', 0, 5)");
        // faBatchGenJL's row with staff 3 and department 7, "update empty fields" (upEmpty)
        SqlTable tranList = CawDs.getSqlResult("select 'faFixedAsset' as module, 1 as tranId, 21 as tranJlId, 1 as updateIrev, 'upEmpty' as updateOption,"
                + " '[\"staffId\",\"cnDeptId\"]' as updateFieldsFromUI, 3 as staffId, 7 as cnDeptId, 'accDF' as accDFModule");
        Method update = VoucherEJB.class.getDeclaredMethod("updateDataToTransaction", long.class, SqlTable.class, List.class);
        update.setAccessible(true);
        update.invoke(new VoucherEJB(), 1L, tranList, List.of(1));
        SqlTable asset = CawDs.getSqlResult("select staffId, cnDeptId from famainfa where id = 1"
                + " union all select staffId, cnDeptId from actempvoucher where id = 21");
        for (int row = 1; row <= 2; row++) {
            assertEquals(3, asset.getLong(row, "staffId"));
            assertEquals(5, asset.getLong(row, "cnDeptId"));
        }
    }
}
