package com.zaldator.erp.pjmac.ejb.checker.voucher;

import static org.junit.Assert.assertEquals;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.util.TestNaming;
import com.zaldator.erp.ac.ejb.checker.voucher.VoucherLib;
import com.zaldator.erp.pjm.share.interfaces.local.PjmBaseLocal;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.Map;

/** A work done saved again keeps one voucher per date of its lines: a second date updates the first date's and makes its own; a cleared date loses its; a generated date keeps its voucher, whose posting posts it. */
public class PjmVoucherGenImplTest {

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create("erp_test_wd_voucher");
        // the project (its currency, staff, rate, customer, document type, department)
        TestNaming.bind("ce01_pjm/ProjectBaseEJB", PjmBaseLocal.class, Proxy.newProxyInstance(PjmBaseLocal.class.getClassLoader(),
                new Class<?>[] {PjmBaseLocal.class}, (proxy, method, args) -> CawDs.getSqlResult(
                        "select 1 as curId, 1 as staffId, 1 as rate, 0 as cusId, 0 as doctypeId, 0 as cnDeptId")));
    }

    /** Work done tranId (code WD<tranId>) saved with lines of these dates, its voucher being @ID. */
    private static void save(long tranId, long id, String... dates) throws Exception {
        SqlEntity workDone = new SqlEntity();
        SqlTable main = CawDs.getSqlResult("select * from mainwdap limit 0");
        main.addRow();
        main.setValue(1, "id", tranId);
        main.setValue(1, "code", "WD" + tranId);
        main.setValue(1, "pjId", 1L);
        main.setValue(1, "status", "Y");
        workDone.setMainData(main);
        SqlTable lines = CawDs.getSqlResult("select * from costwd limit 0");
        for (String date : dates) {
            int row = lines.addRow();
            lines.setValue(row, "tDate", DateLib.createDate(date, ""));
        }
        workDone.setSubDatas(Map.of("costwd", lines));
        CawDs.runUpdate("set @ID = " + id + ";" + new PjmVoucherGenImpl().afterGenerateVoucher(1, "wdap", workDone, "accDFE", 8L, false, false));
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop("erp_test_wd_voucher");
    }

    @Test
    public void aWorkDoneOfASecondDateSavesItsVoucher() throws Exception {
        // the work done's voucher (@ID) with its lines of both dates, and the first date's voucher of the first save
        CawDs.runUpdate("insert into actempvoucher (id, beId, ce01Module, sTranId, tDate, status) values (30, 1, 'wdap', 1, '2026-11-20', 'Y');"
                + " insert into actempvoucheracc (hId, beId, ce01Module, sTranId, tDate, accId, amt, c_d, sourceMappingKey) values"
                + " (30, 1, 'wdap', 1, '2026-11-10', 7, 100, -1, '1-WD-2026-11-10'), (30, 1, 'wdap', 1, '2026-11-20', 7, 150, -1, '1-WD-2026-11-20');"
                + " insert into actempvoucher (id, beId, ce01Module, sTranId, tDate, status, iRev, code, sourceMappingKey) values"
                + " (31, 1, 'wdap', 1, '2026-11-10', 'Y', 1, 'WD1001', '1-WD-2026-11-10')");
        save(1, 30, "2026-11-10", "2026-11-20");
        SqlTable first = CawDs.getSqlResult("select iRev, accdfId from actempvoucher where id = 31");
        assertEquals(2, first.getInteger(1, "iRev"));
        assertEquals(8, first.getLong(1, "accdfId"));
        assertEquals(1, CawDs.getSqlResult("select id from actempvoucher where sourceMappingKey = '1-WD-2026-11-20'").size());
    }

    @Test
    public void aDatesVoucherTakesTheWorkDonesRemarks() throws Exception {
        // the work done's voucher (@ID) with its line and remarks
        CawDs.runUpdate("insert into actempvoucher (id, beId, ce01Module, sTranId, tDate, status) values (70, 1, 'wdap', 4, '2026-12-10', 'Y');"
                + " insert into actempvoucheracc (hId, beId, ce01Module, sTranId, tDate, accId, amt, c_d, sourceMappingKey) values"
                + " (70, 1, 'wdap', 4, '2026-12-10', 7, 100, -1, '4-WD-2026-12-10');"
                + " insert into actempremvoucher (hId, remarks) values (70, 'site B')");
        save(4, 70, "2026-12-10");
        SqlTable remarks = CawDs.getSqlResult("select b.remarks from actempvoucher a, actempremvoucher b"
                + " where b.hId = a.id and a.sourceMappingKey = '4-WD-2026-12-10'");
        assertEquals(1, remarks.size());
        assertEquals("site B", remarks.getString(1, "remarks"));
    }

    @Test
    public void aDateNoLineHasAnyMoreKeepsNoVoucher() throws Exception {
        // the first date's voucher, taken as the work done's (@ID), and the second date's, whose work done was cleared
        CawDs.runUpdate("insert into actempvoucher (id, beId, ce01Module, sTranId, tDate, status, code, accDFModule, sourceMappingKey) values"
                + " (50, 1, 'wdap', 2, '2026-10-31', 'Y', 'WD2001', 'accDFE', '2-WD-2026-10-31'),"
                + " (51, 1, 'wdap', 2, '2026-11-30', 'Y', 'WD2002', 'accDFE', '2-WD-2026-11-30');"
                + " insert into actempvoucheracc (hId, beId, ce01Module, sTranId, tDate, accId, amt, c_d, sourceMappingKey) values"
                + " (50, 1, 'wdap', 2, '2026-10-31', 7, 100, -1, '2-WD-2026-10-31')");
        save(2, 50, "2026-10-31");
        SqlTable left = CawDs.getSqlResult("select sourceMappingKey from actempvoucher where sTranId = 2");
        assertEquals(1, left.size());
        assertEquals("2-WD-2026-10-31", left.getString(1, "sourceMappingKey"));
    }

    @Test
    public void aGeneratedMonthPostsWithItsVoucherAndASaveKeepsBoth() throws Exception {
        UserDto user = new UserDto();
        user.setUid(1L);
        CawContext.setUser(user);
        // work done 3's May voucher, which the batch generated as external voucher 9
        CawDs.runUpdate("insert into actempvoucher (id, beId, ce01Module, sTranId, tDate, status, code, accDFModule, sumJLId, sourceMappingKey) values"
                + " (60, 1, 'wdap', 3, '2026-05-31', 'Y', 'WD3001', 'accDFE', 9, '3-WD-2026-05-31');"
                + " insert into actempvoucheracc (hId, beId, ce01Module, sTranId, tDate, accId, amt, c_d, sourceMappingKey) values"
                + " (60, 1, 'wdap', 3, '2026-05-31', 7, 100, -1, '3-WD-2026-05-31');"
                + " insert into extmaint (id, beId, code, ce01Module, sTranId, tDate, status, postStatus) values (9, 1, 'WD3001', 'wdap', 3, '2026-05-31', 'Y', 'U')");
        // what the generation runs after the month's voucher, then the posting of voucher 9 and a later save
        CawDs.runUpdate(new PjmVoucherGenImpl().afterGenerateTranVoucher(1, "wdap", 3, 60, "accDFE"));
        CawDs.runUpdate(String.join("", VoucherLib.generatePostingVoucher(1, 3, "wdap", "9", "extjl")));
        save(3, 60, "2026-05-31");
        SqlTable month = CawDs.getSqlResult("select postStatus, sumJLId from actempvoucher where sourceMappingKey = '3-WD-2026-05-31'");
        assertEquals("P", month.getString(1, "postStatus"));
        assertEquals(9, month.getLong(1, "sumJLId"));
    }
}
