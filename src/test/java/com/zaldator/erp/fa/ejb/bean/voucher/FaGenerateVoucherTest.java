package com.zaldator.erp.fa.ejb.bean.voucher;

import static org.junit.Assert.assertEquals;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.DateLib;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A disposal stops the depreciation of its asset after its date, from the save that makes it. */
public class FaGenerateVoucherTest {

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create("erp_test_fadisposal");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop("erp_test_fadisposal");
    }

    @Test
    public void aNewDisposalLeavesTheMonthsAfterItUnoffered() throws Exception {
        CawDs.runUpdate("insert into actempvoucher (id, beId, ce01Module, sTranId, tDate, status, sumJLId) values"
                + " (5, 1, 'faFixedAsset', 1, '2026-05-31', 'Y', 0), (6, 1, 'faFixedAsset', 1, '2026-06-30', 'Y', 0)");
        // the disposal on its save: not yet in famaindisposal, where a search would find it
        SqlEntity disposal = new SqlEntity();
        SqlTable main = new SqlTable();
        main.addField(new SqlTableField("faId", Long.class));
        main.addField(new SqlTableField("tDate", java.util.Date.class));
        main.addField(new SqlTableField("depreCurMonth", Boolean.class));
        main.addRow();
        main.setValue(1, "faId", 1L);
        main.setValue(1, "tDate", DateLib.createDate("2026-06-15", ""));
        main.setValue(1, "depreCurMonth", false);
        disposal.setMainData(main);
        CawDs.runUpdate(new FaGenerateVoucher().afterGenerateVoucher(1, "faDisposal", disposal, "accDF", 0L, false, false));
        SqlTable status = CawDs.getSqlResult("select id, status from actempvoucher where id in (5, 6) order by id");
        assertEquals("Y", status.getString(1, "status"));
        assertEquals("N", status.getString(2, "status"));
    }
}
