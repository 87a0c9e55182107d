/*
 * Both tests call afterGenerateVoucher, which returns SQL text; the test runs it with
 * CawDs.runUpdate and then reads actempvoucher. The first test saves a disposal of asset 1 dated
 * 15 June and expects the voucher dated after that to be withdrawn. The second regenerates asset 2
 * and expects its January voucher to be rewritten. The tests share one database but use different
 * voucher ids (5 and 6, 20 and 21) and assets (sTranId 1 and 2), so either can run first.
 */
package com.zaldator.erp.fa.ejb.bean.voucher;

import static org.junit.Assert.assertEquals;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.util.TestNaming;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A disposal stops the depreciation of its asset after its date, from the save that makes it; an asset's
 * regeneration (its voucher rule saved) updates the vouchers of its months.
 */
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
        // A bare table that holds only the disposal's asset, date and depreCurMonth, in row 1.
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
        // Voucher 5, dated 31 May, is before the 15 June disposal and keeps status Y; voucher 6,
        // dated 30 June, is after it and is set to N.
        SqlTable status = CawDs.getSqlResult("select id, status from actempvoucher where id in (5, 6) order by id");
        assertEquals("Y", status.getString(1, "status"));
        assertEquals("N", status.getString(2, "status"));
    }

    @Test
    public void aRegeneratedAssetUpdatesItsMonthsVoucher() throws Exception {
        // the asset's voucher (@ID) with its January line, and January's voucher of an earlier generation
        CawDs.runUpdate("insert into actempvoucher (id, beId, ce01Module, sTranId, tDate, status) values (20, 1, 'faFixedAsset', 2, '2026-01-15', 'Y');"
                + " insert into actempvoucheracc (hId, beId, ce01Module, sTranId, tDate, accId, amt, c_d, sourceMappingKey) values"
                + " (20, 1, 'faFixedAsset', 2, '2026-01-31', 7, 100, -1, 'fadepret-D-     2');"
                + " insert into actempvoucher (id, beId, ce01Module, sTranId, tDate, status, iRev, sourceMappingKey) values"
                + " (21, 1, 'faFixedAsset', 2, '2026-01-31', 'Y', 1, 'fadepret-D-     2')");
        SqlEntity asset = new SqlEntity();
        // limit 0 returns no rows but every famainfa column, so the added row 1 has the full field
        // set; fadepret below is built the same way.
        SqlTable main = CawDs.getSqlResult("select * from famainfa limit 0");
        main.addRow();
        main.setValue(1, "id", 2L);
        main.setValue(1, "code", "FA2");
        main.setValue(1, "status", "Y");
        asset.setMainData(main);
        SqlTable months = CawDs.getSqlResult("select * from fadepret limit 0");
        months.addRow();
        // footerKey "     2" matches the end of the sourceMappingKey on both the @ID voucher's
        // line and voucher 21.
        months.setValue(1, "footerKey", "     2");
        months.setValue(1, "depreAmt", 100.0);
        asset.setSubDatas(java.util.Map.of("fadepret", months));
        // no disposal of the asset
        TestNaming.bind("ce01_core/MacSearchEJB", MacSearchLocal.class, java.lang.reflect.Proxy.newProxyInstance(
                MacSearchLocal.class.getClassLoader(), new Class<?>[] {MacSearchLocal.class}, (proxy, method, args) -> new SqlTable()));
        // The generated SQL refers to @ID for the asset's voucher, so the variable is set to 20 at
        // the start of the same runUpdate script.
        CawDs.runUpdate("set @ID = 20;" + new FaGenerateVoucher().afterGenerateVoucher(1, "faFixedAsset", asset, "accDF", 6L, false, false));
        // Voucher 21 from the earlier generation is updated in place. Its code becomes the asset
        // code FA2 followed by -DEP000, its iRev goes from 1 to 2, and accdfId takes the 6L passed
        // above.
        SqlTable january = CawDs.getSqlResult("select code, iRev, accdfId from actempvoucher where id = 21");
        assertEquals("FA2-DEP000", january.getString(1, "code"));
        assertEquals(2, january.getInteger(1, "iRev"));
        assertEquals(6, january.getLong(1, "accdfId"));
    }
}
