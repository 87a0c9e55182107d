/*
 * Tests BonusEJB's bonus point adjustment and its balance query on a test database. setUp binds
 * the EJBs that BonusEJB looks up by name. It seeds customer 1 of business entity 7, that entity's
 * domestic currency, and an auto code rule for bpAdjust with prefix BPA and a four-digit serial.
 * The adjustment test saves -30 points and reads back the balance line and the adjustment header.
 * The balance test asks for a balance that names no one.
 */
package com.zaldator.erp.core.ejb.eao.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.bean.search.SearchEJB;
import com.zaldator.core.ejb.eao.curd.SqlTableCurdEAO;
import com.zaldator.core.ejb.eao.curd.SqlEntityEAO;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.localinterface.modules.SearchLocal;
import com.zaldator.core.share.util.TestNaming;
import com.zaldator.erp.core.ejb.eao.search.MacSearchEJB;
import com.zaldator.erp.core.share.interfaces.local.BonusLocal;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;

import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The customer BP adjustment screen's point adjustment (coreCusBpAdjust, confirmAdjust) through BonusEJB. */
public class BonusPointAdjustTest {

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create("erp_test_bp");
        TestNaming.bind("CawEntityCurdAction", CawEntityCurdAction.class, new CawEntityCurdAction());
        TestNaming.bind("SqlEntityEAO", SqlEntityEAOLocal.class, new SqlEntityEAO());
        TestNaming.bind("ce01_core/BonusEJB", BonusLocal.class, new BonusEJB());
        TestNaming.bind("SearchEJB", SearchLocal.class, new SearchEJB());
        TestNaming.bind("ce01_core/MacSearchEJB", MacSearchLocal.class, new MacSearchEJB() {
            {
                search = new SearchEJB();
                curdEAO = new SqlTableCurdEAO();
            }
        });
        // The rule on beId 0 with prefix BPA and length 4 makes the first generated code BPA0001,
        // which both the balance line and mainbpadjust must carry.
        CawDs.runUpdate("insert into cus (id, code, beId) values (1, 'C001', 7);"
                + " insert into befile (beId, domCurId) values (7, 1);"
                + " insert into autogencode (id, code, useAutoGen) values (1, 'bpAdjust', 1);"
                + " insert into autogencoderule (hId, itemNo, beId, prefix, snLength) values (1, 1, 0, 'BPA', 4)");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop("erp_test_bp");
    }

    @Test
    public void anAdjustmentIsABalanceLineOfItsCodeThatTakesEffectTodayAndDoesNotExpire() {
        // An adjustment of -30 for customer 1 of entity 7 must become exactly one balance line,
        // with direction -1 and a positive bonusPt of 30.
        JSONObject result = new BonusEJB().saveBpPointAdjust(7, 1, -30, "Correction", 1, 1);
        assertTrue(result.getString("message"), result.getBoolean("success"));
        SqlTable line = CawDs.getSqlResult("select * from cusbalance where hId = 1");
        assertEquals(1, line.size());
        assertEquals("BPA0001", line.getString(1, "sourceTranNo"));
        assertEquals(-1, line.getInteger(1, "direction"));
        assertEquals(30, line.getDouble(1, "bonusPt"), 0);
        // effDate is cut to the start of its day before being compared with today. expDate must be
        // no earlier than DateLib's maximum date.
        assertEquals(DateLib.getCurDate(), DateLib.toStartTime((Date) line.getValue(1, "effDate")));
        assertFalse(DateLib.getMaxDate().after((Date) line.getValue(1, "expDate")));
        assertEquals("BPA0001", CawDs.getSqlResult("select code from mainbpadjust").getString(1, "code"));
    }

    @Test
    public void aBalanceRequestNamingNeitherACustomerNorAPosMemberIsRefusedNotAnsweredWithEveryCustomersLines() throws Exception {
        // A 50-point line exists for customer 2, so a query that ignored its filter would have
        // lines to return.
        CawDs.runUpdate("insert into cusbalance (hId, beId, bonusPt, direction, sourceApp) values (2, 7, 50, 1, 'na')");
        // Both the customer and member arguments are empty here (0 and ""). The call must fail and
        // return an empty data object rather than any lines.
        JSONObject result = new BonusEJB().getBalance(7, 0, 5, 0, "crm", "");
        assertFalse(result.getBoolean("success"));
        assertTrue(result.getJSONObject("data").isEmpty());
    }
}
