/*
 * Checks that BudgetUtil.getBudgetRate returns the open rate of the budget period that holds a
 * date, for each currency pair. Setup builds a test database, injects a search bean into a
 * BudgetEJB, binds it by name and inserts rate headers with their periods; teardown drops the
 * database.
 */
package com.zaldator.erp.ac.share.util;

import static org.junit.Assert.assertEquals;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.bean.search.SearchEJB;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.util.TestNaming;
import com.zaldator.erp.ac.ejb.eao.bean.BudgetEJB;
import com.zaldator.erp.ac.share.interfaces.local.BudgetLocal;
import com.zaldator.erp.core.ejb.eao.search.MacSearchEJB;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;

import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A foreign budget line's rate (BudgetBean on a currency picked): the budget rate of the exchange rate screen for its date. */
public class BudgetRateTest {

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create();
        BudgetEJB budget = new BudgetEJB();
        // The field is set by reflection because there is no container here to inject it, and the
        // anonymous subclass fills its own search field in an instance initializer.
        Field search = BudgetEJB.class.getDeclaredField("search");
        search.setAccessible(true);
        search.set(budget, new MacSearchEJB() {
            {
                search = new SearchEJB();
            }
        });
        TestNaming.bind("ce01_ac/BudgetEJB", BudgetLocal.class, budget);
        // Header 4 maps currency 2 to domestic 1 with two periods split at the end of June, and
        // header 5 maps currency 3 with one open-ended period.
        CawDs.runUpdate("insert into drate (id, curId, domCurId) values (4, 2, 1), (5, 3, 1);"
                + " insert into budgetcurt (hId, startDate, endDate, openRate) values (4, '2026-01-01', '2026-06-30 23:59:59', 6.35),"
                + " (4, '2026-07-01', '9999-12-31 23:59:59', 6.48), (5, '2026-01-01', '9999-12-31 23:59:59', 0.91)");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop();
    }

    @Test
    public void aForeignLineTakesTheBudgetRateOfItsDate() {
        // A March date falls in header 4's first period, so the rate is 6.35; a delta of 0 demands
        // the exact value.
        assertEquals(6.35, BudgetUtil.getBudgetRate(2, 1, DateLib.parseDate("2026-03-20")), 0);
        assertEquals(6.48, BudgetUtil.getBudgetRate(2, 1, DateLib.parseDate("2026-09-02")), 0);
        assertEquals(0.91, BudgetUtil.getBudgetRate(3, 1, DateLib.parseDate("2026-09-02")), 0);
    }
}
