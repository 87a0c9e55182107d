package com.zaldator.erp.core.bean.view.util;

import static org.junit.Assert.assertEquals;

import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.curd.SeCreateParam;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.web.component.edittable.EditTableModel;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The installments of a prepaid expense (pexppat) as its screen's helper lays them out on a save and a reopen. */
public class PayMethodHelperTest {

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create("erp_test_paymethod");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop("erp_test_paymethod");
    }

    @Test
    public void aPrepaidExpenseLaysOutItsInstallmentsWithTheirDays() {
        SqlEntity pexp = new CawEntityCurdAction().createEntity(new SeCreateParam("pexp")).getEntity();
        pexp.getMainData().setValue(1, "tDate", DateLib.createDate("2026-03-01", ""));
        pexp.getMainData().setValue(1, "installNo", 3);
        Map<String, Object> vars = new HashMap<>();
        PayMethodHelper helper = new PayMethodHelper(null, "pexppat", 2) {
            @Override
            public SqlEntity getEntity() {
                return pexp;
            }

            @Override
            public SqlTable getMainData() {
                return pexp.getMainData();
            }

            @Override
            public Map<String, EditTableModel> getEditTableModels() {
                return null;
            }

            @Override
            public void setVariable(String key, Serializable val) {
                vars.put(key, val);
            }
        };
        helper.updateHp_installment();
        SqlTable pexppat = pexp.getData("pexppat");
        assertEquals(3, pexppat.size());
        assertEquals(0, pexppat.getInteger(3, "aInvDay"));
        assertEquals(0.0, (Double) vars.get("ttlHpRate"), 1e-9);
    }

    /** A monthly customer's cut-off day (monthEndDate) keeps its day through a page's post, so a new date still
     *  finds the 25th: 10-20 plus 10 days passes the 25th of October and moves to the 25th of November. */
    @Test
    public void anArTransactionKeepsItsCutOffDayForANewDate() {
        SqlTable main = new CawEntityCurdAction().createEntity(new SeCreateParam("arTran")).getEntity().getMainData();
        main.setValue(1, "monthEndDate", 25);
        main.setValue(1, "monthEndDate", main.getValueStr(1, "monthEndDate"));
        assertEquals(DateLib.createDate("2026-11-25", ""), MacBeanUtil.credit_period(DateLib.createDate("2026-10-20", ""),
                "monthlyWithCp", 10, ConvertLib.toInteger(main.getValue(1, "monthEndDate"))));
    }

    /** A cut-off day past the month's end falls on its last day: 02-10 plus 5 days meets the 31st as 02-28. */
    @Test
    public void aCutOffDayPastTheMonthsEndFallsOnItsLastDay() {
        assertEquals(DateLib.createDate("2026-02-28", ""), MacBeanUtil.credit_period(DateLib.createDate("2026-02-10", ""),
                "monthlyWithCp", 5, 31));
    }
}
