/*
 * Tests the project lookup of work done (wdap) through ScreenView, and
 * VoucherChecker.saveVoucherCheckGenModel on two documents. Each document has a temporary voucher
 * that a batch generated (sumJLId set) on the same date. The save helper wraps a one-row main
 * table in an SeSaveParam for the given module.
 */
package com.zaldator.erp.ac.ejb.checker.voucher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.zaldator.bean.view.ScreenView;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A work done (wdap): its project is picked by lookup, and it saves again once a date's voucher is generated. */
public class VoucherCheckerTest {

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create("erp_test_voucherchecker");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop("erp_test_voucherchecker");
    }

    /**
     * The main table takes its columns from the real table through "limit 0" and gets only its id.
     * No main table name or sub-tables are set, so the checker sees just the module and id.
     */
    private static SeSaveParam save(String module, String mainTable, long id) {
        SqlTable main = CawDs.getSqlResult("select * from " + mainTable + " limit 0");
        main.addRow();
        main.setValue(1, "id", id);
        SqlEntity entity = new SqlEntity();
        entity.setMainData(main);
        SeSaveParam param = new SeSaveParam(module);
        param.setSqlEntity(entity);
        return param;
    }

    @Test
    public void aWorkDoneSavesAgainAfterADatesVoucherIsGeneratedAndPicksItsProject() throws Exception {
        // The pjId field of mainwdap must look up in pjmf.
        assertEquals("pjmf", ScreenView.lookupType("mainwdap", "pjId"));
        // work done 1 and AR transaction 2, each with a temporary voucher that a batch generated (sumJLId)
        CawDs.runUpdate("insert into actempvoucher (beId, ce01Module, sTranId, tDate, sumJLId) values"
                + " (1, 'wdap', 1, '2026-11-10', 40), (1, 'arTran', 2, '2026-11-10', 41)");
        // Under the same conditions, wdap gets null and may save again, while arTran gets a
        // non-null result.
        assertNull(new VoucherChecker().saveVoucherCheckGenModel(save("wdap", "mainwdap", 1)));
        assertNotNull(new VoucherChecker().saveVoucherCheckGenModel(save("arTran", "mainartran", 2)));
    }
}
