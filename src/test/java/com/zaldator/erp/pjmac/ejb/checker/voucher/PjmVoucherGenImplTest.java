package com.zaldator.erp.pjmac.ejb.checker.voucher;

import static org.junit.Assert.assertEquals;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.util.TestNaming;
import com.zaldator.erp.pjm.share.interfaces.local.PjmBaseLocal;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.Map;

/** A work done saved again with a second date updates the voucher of its first date and makes one of the second. */
public class PjmVoucherGenImplTest {

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create("erp_test_wd_voucher");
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
        // the project (its currency, staff, rate, customer, document type, department)
        TestNaming.bind("ce01_pjm/ProjectBaseEJB", PjmBaseLocal.class, Proxy.newProxyInstance(PjmBaseLocal.class.getClassLoader(),
                new Class<?>[] {PjmBaseLocal.class}, (proxy, method, args) -> CawDs.getSqlResult(
                        "select 1 as curId, 1 as staffId, 1 as rate, 0 as cusId, 0 as doctypeId, 0 as cnDeptId")));
        SqlEntity workDone = new SqlEntity();
        SqlTable main = CawDs.getSqlResult("select * from mainwdap limit 0");
        main.addRow();
        main.setValue(1, "id", 1L);
        main.setValue(1, "code", "WD1");
        main.setValue(1, "pjId", 1L);
        main.setValue(1, "status", "Y");
        workDone.setMainData(main);
        SqlTable lines = CawDs.getSqlResult("select * from costwd limit 0");
        for (String date : new String[] {"2026-11-10", "2026-11-20"}) {
            int row = lines.addRow();
            lines.setValue(row, "tDate", DateLib.createDate(date, ""));
        }
        workDone.setSubDatas(Map.of("costwd", lines));
        CawDs.runUpdate("set @ID = 30;" + new PjmVoucherGenImpl().afterGenerateVoucher(1, "wdap", workDone, "accDFE", 8L, false, false));
        SqlTable first = CawDs.getSqlResult("select iRev, accdfId from actempvoucher where id = 31");
        assertEquals(2, first.getInteger(1, "iRev"));
        assertEquals(8, first.getLong(1, "accdfId"));
        assertEquals(1, CawDs.getSqlResult("select id from actempvoucher where sourceMappingKey = '1-WD-2026-11-20'").size());
    }
}
