package com.zaldator.erp.ac.ejb.eao.bean;

import static org.junit.Assert.assertEquals;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.share.data.SqlTable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The voucher rules of the temporary vouchers that a batch generates (l_temp_accdfId, as VoucherEJB.reloadAccdfId calls it). */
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
}
