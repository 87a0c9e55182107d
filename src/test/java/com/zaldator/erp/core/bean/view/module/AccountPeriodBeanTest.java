/*
 * Tests the account period bean's period generation and the row hooks of its grids. Class setup
 * creates a test database and binds three services by name through TestNaming, one of them a
 * search bean whose search and curd fields are set in an instance initializer. Two tests call
 * genOtherPeriod on a temporary table with year, prdCount, sDate and eDate fields and read the
 * rows it appends. The third binds the bean to a module controller, lays out a year and its first
 * month by hand, and fires an addRow on the monthly grid's model while the controller is entered.
 */
package com.zaldator.erp.core.bean.view.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.ViewController;

import com.zaldator.core.ejb.bean.general.access.AccessControlEJB;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.bean.search.SearchEJB;
import com.zaldator.core.ejb.eao.curd.SqlTableCurdEAO;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.ejb.eao.curd.SeCreateParam;
import com.zaldator.core.ejb.eao.curd.SqlEntityEAO;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.localinterface.AccessControlLocal;
import com.zaldator.core.share.util.TestNaming;
import com.zaldator.erp.core.ejb.eao.search.MacSearchEJB;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Date;
import java.util.Map;

/** The account period screen's Generate on a new business entity: the new record's years start on 1 January. */
public class AccountPeriodBeanTest {

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create("erp_test_acc_period");
        // Each service is bound under the name and interface it is looked up by; the curd action
        // and access control are plain new instances.
        TestNaming.bind("CawEntityCurdAction", CawEntityCurdAction.class, new CawEntityCurdAction());
        TestNaming.bind("AccessControlEJB", AccessControlLocal.class, new AccessControlEJB());
        // The initializer block fills the search and curdEAO fields of the instance being bound,
        // so it can search and read tables on its own.
        TestNaming.bind("ce01_core/MacSearchEJB", MacSearchLocal.class, new MacSearchEJB() {
            {
                search = new SearchEJB();
                curdEAO = new SqlTableCurdEAO();
            }
        });
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // The database is dropped once after every test of the class has run.
        TestDatabase.drop("erp_test_acc_period");
    }

    @Test
    public void aNewRecordGeneratesTheMonthsOfItsYears() {
        // A new accountPeriod entity carries its default start month and start day in row 1;
        // feeding those to the generation is what makes the first month start on 1 January.
        SqlTable beperiod = new SqlEntityEAO().newEntity(new SeCreateParam("accountPeriod")).getMainData();
        // the periods the generation makes, as the screen keeps them (AccountPeriodBean.initialized)
        SqlTable periods = new SqlTable();
        periods.addField(new SqlTableField("year", String.class));
        periods.addField(new SqlTableField("prdCount", Integer.class));
        periods.addField(new SqlTableField("sDate", Date.class));
        periods.addField(new SqlTableField("eDate", Date.class));
        AccountPeriodBean bean = new AccountPeriodBean();
        bean.setTempTable(periods);
        // Two years of monthly periods from 2026 to 2027 give 12 × 2 = 24 rows, the first starting
        // 2026-01-01 and the last ending 2027-12-31.
        bean.genOtherPeriod(2026, 2027, beperiod.getInteger(1, "monthSMonth"), beperiod.getInteger(1, "monthSDate"), "month");
        assertEquals(24, periods.size());
        assertEquals("2026-01-01", DateLib.dateToString((Date) periods.getValue(1, "sDate")));
        assertEquals("2027-12-31", DateLib.dateToString((Date) periods.getValue(24, "eDate")));
    }

    /** Months from the 31st start on the 31st again where a month has one: after 28 February comes 31 March. */
    @Test
    public void monthsFromThe31stKeepTheirDayAfterFebruary() {
        SqlTable periods = new SqlTable();
        periods.addField(new SqlTableField("year", String.class));
        periods.addField(new SqlTableField("prdCount", Integer.class));
        periods.addField(new SqlTableField("sDate", Date.class));
        periods.addField(new SqlTableField("eDate", Date.class));
        AccountPeriodBean bean = new AccountPeriodBean();
        bean.setTempTable(periods);
        // Start month 1 and day 31 for one year: period 1 starts 31 January, period 2 on 28
        // February because February has no 31st, and each period ends the day before the next
        // starts, so period 2 ends 30 March and period 3 starts 31 March.
        bean.genOtherPeriod(2026, 2026, 1, 31, "month");
        assertEquals("2026-02-28", DateLib.dateToString((Date) periods.getValue(2, "sDate")));
        assertEquals("2026-03-30", DateLib.dateToString((Date) periods.getValue(2, "eDate")));
        assertEquals("2026-03-31", DateLib.dateToString((Date) periods.getValue(3, "sDate")));
    }

    @Test
    public void theRowHooksRunOnceOnTheGridsThatThePageDrawsAfterTheBeanInitialized() {
        FacesAssistant.resetOffRequest();
        UserDto user = new UserDto();
        user.setUid(1L);
        // The user with uid 1 is set in CawContext before the controller is created.
        CawContext.setUser(user);
        AccountPeriodBean bean = new AccountPeriodBean();
        // create returns a ViewController; it is cast to ModuleController for the table model
        // calls below, then the bean is bound to it.
        ModuleController controller = (ModuleController) ViewController.create(bean, Map.of("menuCode", "accountPeriod"));
        controller.bind(bean);
        // a year and its first month, as Generate lays them out
        SqlTable monthly = bean.getAccprdMonthly();
        monthly.addRow();
        monthly.setValue(1, "finYear", 2026);
        monthly.setValue(1, "accPrdType", "monthly");
        monthly.setValue(1, "tree_id", 1);
        monthly.addRow();
        monthly.setValue(2, "finYear", 2026);
        monthly.setValue(2, "accPeriod", 1);
        monthly.setValue(2, "accPrdType", "monthly");
        monthly.setValue(2, "isLeaf", true);
        monthly.setValue(2, "parentId", 1);
        monthly.setValue(2, "tree_id", 2);
        ViewController previous = controller.enter();
        try {
            // the grid's model, made when the page draws the grid
            EditTableModel model = controller.getTableModel("accprdMonthly");
            model.setTable(monthly);
            // Only the month row's start date is editable; the year row's is not.
            assertFalse(model.isCellEditable(1, "startDate"));
            assertTrue(model.isCellEditable(2, "startDate"));
            EditTable grid = new EditTable();
            grid.setTableName("accprdMonthly");
            // The grid's current cell is on month 1, the row the new month follows.
            grid.setCellRowid(model.getRowId(2));
            // The event returns false, yet a row is added: the bean's hook appends the next month
            // itself, checked after the finally.
            assertFalse(model.triggerTableEvent(grid, TableAction.ActionType.addRow));
            // the module's own table had its model before: it hears the bean once, as the grid's does
            assertEquals(1, controller.getTableModel("accprd").getListeners().size());
            assertEquals(1, model.getListeners().size());
        } finally {
            ViewController.release(previous);
        }
        // the bean added the next month itself
        assertEquals(3, monthly.size());
        // The appended row 3 is period 1 + 1 = 2 of the same monthly type.
        assertEquals(2, monthly.getInteger(3, "accPeriod"));
        assertEquals("monthly", monthly.getString(3, "accPrdType"));
    }
}
