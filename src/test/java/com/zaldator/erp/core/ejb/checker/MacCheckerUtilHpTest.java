/*
 * Creates a siso entity paid in instalments with the dayAfterInv setting and an amount of 80.5,
 * plus two sihp rows. checkHpInfo for sihp with the flag true returns no messages and writes
 * installNo 2 to the main row. After the second rate is lowered to 25, the same call returns
 * exactly one message.
 */
package com.zaldator.erp.core.ejb.checker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.curd.SeCreateParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.message.CheckMsg;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A sales invoice's instalments (sihp) as SalesInvoiceChecker hands them to checkHpInfo before a save. */
public class MacCheckerUtilHpTest {

    private static final String DB = "erp_test_hp_checker";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop(DB);
    }

    @Test
    public void aSalesInvoiceInInstalmentsIsCheckedByItsRowsAndRefusedInWords() {
        SqlEntity siso = new CawEntityCurdAction().createEntity(new SeCreateParam("siso")).getEntity();
        SqlTable main = siso.getMainData();
        main.setValue(1, "method", "hp");
        main.setValue(1, "hpSetting", "dayAfterInv");
        main.setValue(1, "amt", 80.5);
        SqlTable sihp = siso.getData("sihp");
        // Each row holds aInvDay, cpDate, hpRate and amt; the rates 70 and 30 make 100, and 70 %
        // and 30 % of 80.5 give 56.35 and 24.15, which add back to 80.5.
        Object[][] instalments = {{12, "2026-04-13", 70.0, 56.35}, {40, "2026-05-11", 30.0, 24.15}};
        for (Object[] instalment : instalments) {
            int row = sihp.addRow();
            sihp.setValue(row, "aInvDay", instalment[0]);
            sihp.setValue(row, "cpDate", DateLib.createDate((String) instalment[1], ""));
            sihp.setValue(row, "hpRate", instalment[2]);
            sihp.setValue(row, "amt", instalment[3]);
        }
        SeSaveParam save = new SeSaveParam("siso");
        save.setSqlEntity(siso);

        assertTrue(MacCheckerUtil.checkHpInfo(save, "sihp", true).isEmpty());
        // installNo was never set on the main row, so the check filled it from the two instalment
        // rows.
        assertEquals(2, main.getInteger(1, "installNo"));

        // The rates now add to 95 while the amounts still add to 80.5, so only the rate rule
        // fails.
        sihp.setValue(2, "hpRate", 25.0);
        List<CheckMsg> refused = MacCheckerUtil.checkHpInfo(save, "sihp", true);
        assertEquals(1, refused.size());
        assertEquals("The instalment rates must add up to 100 %", refused.get(0).getInfo_desc());
    }
}
