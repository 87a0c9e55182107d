/*
 * Saves a new journal voucher of entity 1 that carries inter-company header and lines for entity
 * 2, then reads back the voucher made for entity 2. Setup seeds two entities in one currency and
 * one chart, each with an open monthly period for the voucher dates. It primes the period,
 * global-setting and finance-setting caches for both entities and binds the real curd action,
 * SqlEntityEAO, JlEJB and a search EJB under the names the save looks up. The test saves inside
 * its own transaction and checks the made voucher's entity, code and lines.
 */
package com.zaldator.erp.ac.ejb.checker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.bean.search.SearchEJB;
import com.zaldator.core.ejb.eao.curd.SeCreateParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.curd.SqlEntityEAO;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.cache.CawCacheEntryFactory;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.util.TestNaming;
import com.zaldator.erp.ac.ejb.cluster.FinanceCacheLib;
import com.zaldator.erp.ac.ejb.eao.bean.JlEJB;
import com.zaldator.erp.ac.share.interfaces.local.JlLocal;
import com.zaldator.erp.core.ejb.cluster.ErpCacheLib;
import com.zaldator.erp.core.ejb.eao.search.MacSearchEJB;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;

import java.sql.Connection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A new journal voucher of entity 1 with inter-company lines for entity 2 (intercot, maininterco): its save makes
 * entity 2's voucher of those lines (JlIntercoChecker.genIntercoVoucher), saved beside the voucher's own open save.
 */
public class JlIntercoCheckerTest {

    private static final String DB = "erp_test_jlinterco";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        // Both entities share currency 1 and chart 1, so accounts 1 and 2 are valid for either
        // side. Period 11 belongs to entity 1 and period 21 to entity 2, and both cover the
        // voucher's date and its toDate.
        CawDs.runUpdate("insert into dept (id, code) values (1, 'BE1'), (2, 'BE2');"
                + " insert into cur (id, code) values (1, 'HKD');"
                + " insert into befile (id, beId, domCurId, coaSetId) values (1, 1, 1, 1), (2, 2, 1, 1);"
                + " insert into financefile (id, beId) values (1, 1), (2, 2);"
                + " insert into chacc (id, code, coaSetId) values (1, '5100', 1), (2, '2200', 1);"
                + " insert into beperiod (id, beId, accPrdType, monthlyEnable) values (1, 1, 'monthly', 1), (2, 2, 'monthly', 1);"
                + " insert into accprd (id, hId, beId, accPrdType, finYear, accPeriod, startDate, endDate)"
                + " values (11, 1, 1, 'monthly', 2026, 3, '2026-03-01', '2026-03-31'), (21, 2, 2, 'monthly', 2026, 3, '2026-03-01', '2026-03-31')");
        // The caches are created only when absent, since another class in the same JVM may already
        // have made them.
        for (String cache : new String[] {"erp_accPrdSetting", "erp_accPrd", "erp_beGlobalSetting", "ac_financeSetting"}) {
            if (!CawCache.isCacheExist(cache)) {
                CawCache.addSelfPopulatingCache(cache, 1000, 0, false, new CawCacheEntryFactory());
            }
        }
        // Each cache is reloaded for both entities, because the save checks entity 1's voucher and
        // also builds entity 2's.
        for (long beId = 1; beId <= 2; beId++) {
            ErpCacheLib.reInitAccPrdSetting(beId);
            ErpCacheLib.reInitAccPrd(beId);
            ErpCacheLib.reInitGlobalSetting(beId);
            FinanceCacheLib.reInitFinanceSetting(beId);
        }
        // Unlike the other tests, the plain CawEntityCurdAction is bound, so createEntity below
        // builds the full jl entity with its sub-tables.
        TestNaming.bind("CawEntityCurdAction", CawEntityCurdAction.class, new CawEntityCurdAction());
        TestNaming.bind("SqlEntityEAO", SqlEntityEAOLocal.class, new SqlEntityEAO());
        TestNaming.bind("ce01_ac/JlEJB", JlLocal.class, new JlEJB());
        TestNaming.bind("ce01_core/MacSearchEJB", MacSearchLocal.class, new MacSearchEJB() {
            {
                search = new SearchEJB();
            }
        });
        // The user with uid 1 is set once for the whole class and applies to the save.
        UserDto user = new UserDto();
        user.setUid(1L);
        CawContext.setUser(user);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop(DB);
    }

    /**
     * Adds one line in currency 1 at rate 1.0, so domAmt equals amt. Each pair of calls uses
     * opposite c_d signs and equal amounts, so the pair balances.
     */
    private static void line(SqlTable table, long accId, int c_d, double amt) {
        int row = table.addRow();
        table.setValue(row, "accId", accId);
        table.setValue(row, "curId", 1L);
        table.setValue(row, "rate", 1.0);
        table.setValue(row, "c_d", c_d);
        table.setValue(row, "amt", amt);
        table.setValue(row, "domAmt", amt);
    }

    @Test
    public void theOtherEntityHoldsTheVoucherOfItsLines() throws Exception {
        // Row 1 of the main table exists already once the entity is created, which lets
        // setValue(1, …) work without addRow.
        SqlEntity jl = new CawEntityCurdAction().createEntity(new SeCreateParam("jl")).getEntity();
        SqlTable maint = jl.getMainData();
        maint.setValue(1, "beId", 1L);
        maint.setValue(1, "code", "JV1");
        maint.setValue(1, "tDate", DateLib.parseDate("2026-03-10"));
        // toBeId names entity 2 as the receiver, and toDate is the date its voucher takes.
        maint.setValue(1, "toBeId", 2L);
        maint.setValue(1, "toDate", DateLib.parseDate("2026-03-12"));
        line(jl.getData("t"), 1, -1, 48.6);
        line(jl.getData("t"), 2, 1, 48.6);
        // The maininterco row is the header of entity 2's voucher: its code JV1B and its type.
        jl.getData("maininterco").addRow();
        jl.getData("maininterco").setValue(1, "code", "JV1B");
        jl.getData("maininterco").setValue(1, "voucherType", "normal");
        // The inter-company lines use 35.0 and the voucher's own lines use 48.6, so the amounts
        // read back show which table the made lines came from.
        line(jl.getData("intercot"), 1, -1, 35.0);
        line(jl.getData("intercot"), 2, 1, 35.0);
        SeSaveParam param = new SeSaveParam("jl");
        param.setSqlEntity(jl);
        long id;
        // Auto-commit is off so the whole save, including the made voucher, commits together, and
        // only then are the rows read back.
        try (Connection conn = CawDs.getConnection()) {
            conn.setAutoCommit(false);
            id = new SqlEntityEAO().saveEntity(param, conn);
            conn.commit();
        }
        // When the save returns no positive id, the failure message is the first save message's
        // description.
        assertTrue(String.valueOf(param.getMsgs().isEmpty() ? "" : param.getMsgs().get(0).getInfo_desc()), id > 0);
        // The made voucher is found through its fromInterCoId link to the saved voucher's id.
        // Exactly one row is expected.
        SqlTable made = CawDs.getSqlResult("select id, beId, code, date(tDate) as tDate from maint where fromInterCoId = " + id);
        assertEquals(1, made.size());
        assertEquals(2L, made.getLong(1, "beId"));
        assertEquals("JV1B", made.getString(1, "code"));
        // Lines are ordered by itemNo, then id, so row 2 is the second intercot line, on account 2
        // with c_d 1.
        SqlTable lines = CawDs.getSqlResult("select accId, c_d, amt from t where hId = " + made.getLong(1, "id") + " order by itemNo, id");
        assertEquals(2, lines.size());
        assertEquals(35.0, lines.getDouble(1, "amt"), 1e-9);
        assertEquals(1, lines.getInteger(2, "c_d"));
    }
}
