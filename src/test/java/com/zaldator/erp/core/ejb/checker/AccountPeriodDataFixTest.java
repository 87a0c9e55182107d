/*
 * Seeds the shared test database with a voucher dated 2026-05-13, a budget line dated 2026-05-06
 * and two stored weekly periods. It caches a prior setting that has only monthly periods on, then
 * builds an accountPeriod entity that turns weekly periods on with the same two weeks. fixData
 * returns no message and leaves its updates in getSqlAfter. The test runs those statements itself
 * and reads weeklyPeriodId back from both tables.
 */
package com.zaldator.erp.core.ejb.checker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.curd.SeCreateParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.util.TestNaming;
import com.zaldator.erp.core.ejb.eao.bean.AccPrdEJB;
import com.zaldator.erp.core.share.interfaces.local.AccPrdLocal;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Weekly periods switched on after vouchers exist: the account period's save gives the earlier vouchers and budget lines their weeks. */
public class AccountPeriodDataFixTest {

    @BeforeClass
    public static void setUp() throws Exception {
        // The unnamed database is created here and dropped by the matching no-argument call in
        // tearDown.
        TestDatabase.create();
        TestNaming.bind("ce01_core/AccPrdEJB", AccPrdLocal.class, new AccPrdEJB());
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop();
    }

    @Test
    public void anEarlierVoucherAndBudgetLineTakeTheWeekOfTheirDates() throws Exception {
        CawDs.runUpdate("insert into maint (id, beId, code, tDate) values (61, 1, 'WJV1', '2026-05-13');"
                + " insert into acbudt (id, hId, beId, tDate) values (71, 7, 1, '2026-05-06');"
                + " insert into accprd (id, hId, beId, accPrdType, startDate, endDate) values"
                + " (201, 1, 1, 'weekly', '2026-05-04', '2026-05-10'), (202, 1, 1, 'weekly', '2026-05-11', '2026-05-17')");
        // The cached setting describes the state before the save: monthly on and weekly never set,
        // so the save switches weekly periods on.
        SqlTable before = new SqlTable();
        before.addField(new SqlTableField("monthlyEnable", Boolean.class));
        before.addField(new SqlTableField("weeklyEnable", Boolean.class));
        before.setValue(before.addRow(), "monthlyEnable", true);
        // Cached under entity 1, the same beId given to the new entity below.
        CawCache.putObject("erp_accPrdSetting", 1L, before);
        SqlEntity entity = new CawEntityCurdAction().createEntity(new SeCreateParam("accountPeriod")).getEntity();
        entity.getMainData().setValue(1, "beId", 1L);
        entity.getMainData().setValue(1, "monthlyEnable", true);
        entity.getMainData().setValue(1, "weeklyEnable", true);
        SqlTable accprd = entity.getData("accprd");
        // The two weeks match the stored periods 201 and 202 inserted above.
        for (String[] week : new String[][] { { "2026-05-04", "2026-05-10" }, { "2026-05-11", "2026-05-17" } }) {
            int rec = accprd.addRow();
            accprd.setValue(rec, "accPrdType", "weekly");
            accprd.setValue(rec, "startDate", DateLib.parseDate(week[0]));
            accprd.setValue(rec, "endDate", DateLib.parseDate(week[1]));
        }
        SeSaveParam save = new SeSaveParam("accountPeriod");
        save.setSqlEntity(entity);
        save.setEntityId(1);

        // fixData does not run the statements it prepares; the loop below applies them.
        assertNull(new AccountPeriodChecker().fixData(save));
        for (String sql : save.getSqlAfter()) {
            CawDs.runUpdate(sql);
        }

        // The voucher's 2026-05-13 lies in 05-11 to 05-17, period 202, and the budget line's
        // 2026-05-06 lies in 05-04 to 05-10, period 201.
        assertEquals(202, CawDs.getSqlResult("select weeklyPeriodId from maint where id = 61").getLong(1, "weeklyPeriodId"));
        // a budget line, whose table has no iRev
        assertEquals(201, CawDs.getSqlResult("select weeklyPeriodId from acbudt where id = 71").getLong(1, "weeklyPeriodId"));
    }
}
