/*
 * Seeds one posted summary voucher (maint 101) and a pending depreciation row that points to it,
 * then routes JNDI through Naming so the screen can look up FaFixedAssetEJB. The test then drives
 * the fixed asset screen: a refresh marks the schedule's January row, and the view button on that
 * row queues the script that opens voucher 101. createDatabase sets the factory property before
 * the test creates any controller. The controller is current only around the steps that need it.
 */
package com.zaldator.erp.fa.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.erp.ac.bean.view.module.AcRepcnScreenTest;
import com.zaldator.erp.fa.bean.view.module.FaFixedAssetBean;
import com.zaldator.erp.fa.ejb.eao.bean.FaFixedAssetEJB;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.component.edittable.EditTable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

/**
 * A saved fixed asset's schedule (fadepret, the module's main footer) shows which months have their depreciation
 * voucher (actempvoucher, summed into voucher 101 for January), and View voucher on such a month opens it (viewJl).
 */
public class FixedAssetScreenTest {

    /** JNDI of the test: that of AcRepcnScreenTest, with the fixed asset service. */
    public static class Naming implements InitialContextFactory {
        /**
         * A lookup whose name contains FaFixedAssetEJB gets a new FaFixedAssetEJB on each call;
         * every other call goes to the context that AcRepcnScreenTest.Naming builds.
         */
        @Override
        public Context getInitialContext(Hashtable<?, ?> environment) throws javax.naming.NamingException {
            Context context = new AcRepcnScreenTest.Naming().getInitialContext(environment);
            return (Context) java.lang.reflect.Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] {Context.class},
                    (proxy, method, args) -> {
                        if (method.getName().equals("lookup") && args[0].toString().contains("FaFixedAssetEJB")) {
                            return new FaFixedAssetEJB();
                        }
                        // Reflection wraps whatever the context throws, so the cause is rethrown;
                        // a NamingException then reaches the caller as itself rather than inside
                        // an undeclared-throwable wrapper.
                        try {
                            return method.invoke(context, args);
                        } catch (java.lang.reflect.InvocationTargetException e) {
                            throw e.getCause();
                        }
                    });
        }
    }

    private static final String DB = "erp_test_fa_screen";

    @BeforeClass
    public static void createDatabase() throws Exception {
        TestDatabase.create(DB);
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, Naming.class.getName());
        // The pending row links to summary voucher 101 through sumJLId. Its sourceMappingKey ends
        // with the footerKey "     2" that the schedule's second row gets below, and its sTranId 4
        // is the asset id set on the main row.
        CawDs.runUpdate("insert into maint (id, beId, code, ce01Module, sTranId, postStatus) values (101, 1, 'F3FA1-DEP001', 'faFixedAsset', 4, 'P');"
                + " insert into actempvoucher (beId, ce01Module, sTranId, tDate, status, sumJLId, sourceMappingKey) values"
                + " (1, 'faFixedAsset', 4, '2026-01-31', 'Y', 101, 'fadepret-D-     2')");
    }

    @AfterClass
    public static void dropDatabase() throws Exception {
        TestDatabase.drop(DB);
    }

    @Test
    public void theScheduleShowsAMonthsVoucherAndViewVoucherOpensIt() {
        FacesAssistant.resetOffRequest();
        UserDto user = new UserDto();
        user.setUid(1L);
        CawContext.setUser(user);
        FaFixedAssetBean bean = new FaFixedAssetBean();
        ModuleController controller = (ModuleController) ViewController.create(bean, Map.of("menuCode", "faFixedAsset", "beId", "1"));
        controller.bind(bean);
        EditTable grid = new EditTable();
        grid.setId("fadepret");
        grid.setTableName("fadepret");
        // enter makes this controller current and returns the one it replaces; releasing that one
        // in finally restores it even when a step throws.
        ViewController previous = controller.enter();
        try {
            // asset 4 as it is read: its opening balance and January
            bean.getMainData().setValue(1, "id", 4L);
            SqlTable months = bean.getEntity().getData("fadepret");
            for (String key : new String[] {"     1", "     2"}) {
                months.setValue(months.addRow(), "footerKey", key);
            }
            bean.afterRefresh(new ModuleAction(ModuleAction.ActionType.refresh, null));
            // The row id comes from the table model's row 2, so btn_view acts on January and not
            // on the opening row.
            grid.setCellRowid(bean.getTableModel("fadepret").getRowId(2));
            bean.actionPerformed(new ViewActionEvent(grid, grid, "btn_view"));
        } finally {
            ViewController.release(previous);
        }
        SqlTable months = bean.getEntity().getData("fadepret");
        // Row 2 is marked generated and carries jlId 101, the sumJLId of its pending row, which is
        // also the id the viewJl script opens.
        assertTrue(months.getBoolean(2, "voucherGenerated"));
        assertEquals(101L, months.getLong(2, "jlId"));
        assertTrue(FacesAssistant.getCurrentInstance().getScripts().contains("top.myApp.openFrame('viewJl',{\"id\":101});"));
    }
}
