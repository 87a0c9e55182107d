/*
 * Voids a budget through VoidUnvoidEJB and then unvoids it, checking the expired flag, date and
 * user written on acmainbudt row 3. setUp seeds entity 1's finance file with a suffix reverse code
 * rule, along with the budget row. budget() loads the budget entity afresh before each call.
 */
package com.zaldator.erp.ac.ejb.eao.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CheckMsg;

import java.sql.Timestamp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A budget (acmainbudt: no code, locked or iniDate) voided and unvoided as its toolbar's Void does, past the checks
 * that run before: expired with the void date and who voided it, then back.
 */
public class BudgetVoidTest {

    private static final String DB = "erp_test_budgetvoid";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        CawDs.runUpdate("insert into financefile (beId, reverseCodeRule, reverseCodeSuffix) values (1, 'suffix', '-R');"
                + " insert into acmainbudt (id, beId, tDate, status) values (3, 1, '2026-05-19', 'Y')");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop(DB);
    }

    @Test
    public void voidAndUnvoid() throws Exception {
        VoidUnvoidEJB ejb = new VoidUnvoidEJB();
        // The two leading 1s match both the budget's beId and the expiredUid checked below. The
        // info text becomes the failure message if the void is refused.
        CheckMsg voided = ejb.voidVoucher(1, 1, budget(), "acBudget", Timestamp.valueOf("2026-05-27 00:00:00"), false);
        assertTrue(voided.getInfo(), voided.isPass());
        SqlTable row = CawDs.getSqlResult("select expired, expiredDate, expiredUid from acmainbudt where id = 3");
        assertEquals(1, row.getLong(1, "expired"));
        // Only the first ten characters, the date, are compared, so any time part after them does
        // not matter.
        assertEquals("2026-05-27", row.getString(1, "expiredDate").substring(0, 10));
        assertEquals(1, row.getLong(1, "expiredUid"));
        // budget() is loaded again so the unvoid works on the row as the void left it.
        assertTrue(ejb.unVoidVoucher(1, 1, budget(), "acBudget", false).isPass());
        assertEquals(0, CawDs.getSqlResult("select expired from acmainbudt where id = 3").getLong(1, "expired"));
    }

    /**
     * Reads entity 3 of module acBudget through the generic entity loader.
     */
    private static SqlEntity budget() {
        SeReadParam param = new SeReadParam("acBudget");
        param.setEntityId(3);
        return new CawEntityCurdAction().loadEntity(param).getEntity();
    }
}
