/*
 * Builds a new faFixedAsset entity through CawEntityCurdAction, sets its date, cost, life and rate
 * on main row 1, and runs recalDepreciation to fill fadepret. With cost 9600 over a life of 24
 * months, each month's charge is 9600 / 24 = 400.
 */
package com.zaldator.erp.fa.share.util;

import static org.junit.Assert.assertEquals;

import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.curd.SeCreateParam;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.DateLib;

import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The depreciation schedule of a new fixed asset as the program creates it (its method, date setting and start day). */
public class FixedAssetUtilTest {

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create("erp_test_faschedule");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop("erp_test_faschedule");
    }

    @Test
    public void aNewAssetOf9600Over24MonthsDepreciates400AtEachMonthEnd() {
        SqlEntity asset = new CawEntityCurdAction().createEntity(new SeCreateParam("faFixedAsset")).getEntity();
        SqlTable mainfa = asset.getMainData();
        mainfa.setValue(1, "tDate", DateLib.createDate("2026-01-15", ""));
        mainfa.setValue(1, "cost", 9600);
        mainfa.setValue(1, "life", 24);
        // the screen's new asset is in the domestic currency at rate 1 (FaFixedAssetBean.afterCreated)
        mainfa.setValue(1, "rate", 1);
        FixedAssetUtil.recalDepreciation(asset, DateLib.getEmptyTime(), "$", 2);
        SqlTable fadepret = asset.getData("fadepret");
        // Row 1 comes before the months, and rows 2 to 25 are the 24 month ends from January 2026
        // to December 2027. The 15 January start still gets a full 400 at its first month end, and
        // 24 × 400 = 9600 has built up by the last row.
        assertEquals(25, fadepret.size());
        assertEquals("2026-01-31", DateLib.dateToString((Date) fadepret.getValue(2, "tDate")));
        assertEquals(400, fadepret.getDouble(2, "depreAmt"), 1e-9);
        assertEquals("2027-12-31", DateLib.dateToString((Date) fadepret.getValue(25, "tDate")));
        assertEquals(9600, fadepret.getDouble(25, "accuDepreAmt"), 1e-9);
    }
}
