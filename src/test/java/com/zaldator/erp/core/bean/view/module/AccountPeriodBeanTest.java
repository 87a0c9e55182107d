package com.zaldator.erp.core.bean.view.module;

import static org.junit.Assert.assertEquals;

import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.curd.SeCreateParam;
import com.zaldator.core.ejb.eao.curd.SqlEntityEAO;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.DateLib;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Date;

/** The account period screen's Generate on a new business entity: the new record's years start on 1 January. */
public class AccountPeriodBeanTest {

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create("erp_test_acc_period");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop("erp_test_acc_period");
    }

    @Test
    public void aNewRecordGeneratesTheMonthsOfItsYears() {
        SqlTable beperiod = new SqlEntityEAO().newEntity(new SeCreateParam("accountPeriod")).getMainData();
        // the periods the generation makes, as the screen keeps them (AccountPeriodBean.initialized)
        SqlTable periods = new SqlTable();
        periods.addField(new SqlTableField("year", String.class));
        periods.addField(new SqlTableField("prdCount", Integer.class));
        periods.addField(new SqlTableField("sDate", Date.class));
        periods.addField(new SqlTableField("eDate", Date.class));
        AccountPeriodBean bean = new AccountPeriodBean();
        bean.setTempTable(periods);
        bean.genOtherPeriod(2026, 2027, beperiod.getInteger(1, "monthSMonth"), beperiod.getInteger(1, "monthSDate"), "month");
        assertEquals(24, periods.size());
        assertEquals("2026-01-01", DateLib.dateToString((Date) periods.getValue(1, "sDate")));
        assertEquals("2027-12-31", DateLib.dateToString((Date) periods.getValue(24, "eDate")));
    }
}
