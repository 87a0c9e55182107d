package com.zaldator.erp.ac.bean.view.module;

import static org.junit.Assert.assertEquals;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.bean.view.FrameController;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.cache.CawCacheEntryFactory;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.erp.core.ejb.cluster.ErpCacheLib;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.web.component.edittable.EditTable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Map;

import javax.naming.Context;

/**
 * Post P&L (menu acPostPl) stops at the vouchers of the periods that are not voided and not approved or not posted:
 * a voided voucher, which is never posted, does not stop it, approved or not.
 */
public class PostPlScreenTest {

    private static final String DB = "erp_test_postpl";

    @BeforeClass
    public static void createDatabase() throws Exception {
        TestDatabase.create(DB);
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, AcRepcnScreenTest.Naming.class.getName());
        CawDs.runUpdate("insert into dept (id, code) values (1, 'BE1');"
                + " insert into beperiod (id, beId, accPrdType, monthlyEnable) values (1, 1, 'monthly', 1);"
                + " insert into accprd (id, hId, beId, accPrdType, finYear, accPeriod, startDate, endDate)"
                + " values (11, 1, 1, 'monthly', 2025, 1, '2025-01-01', '2025-01-31')");
        // JV1 is voided (expired), JV2 is not posted, JV3 is voided before it was approved
        CawDs.runUpdate("insert into maint (id, beId, code, tDate, status, postStatus, expired, monthlyPeriodId)"
                + " values (1, 1, 'JV1', '2025-01-10', 'Y', 'U', 1, 11), (2, 1, 'JV2', '2025-01-20', 'Y', 'U', 0, 11),"
                + " (3, 1, 'JV3', '2025-01-25', 'N', 'U', 1, 11);"
                + " insert into t (id, hId, beId, accId, monthlyPeriodId) values (1, 1, 1, 4, 11), (2, 2, 1, 4, 11), (3, 3, 1, 4, 11)");
        for (String cache : new String[] {"erp_accPrdSetting", "erp_accPrd"}) {
            if (!CawCache.isCacheExist(cache)) {
                CawCache.addSelfPopulatingCache(cache, 1000, 0, false, new CawCacheEntryFactory());
            }
        }
        ErpCacheLib.reInitAccPrdSetting(1);
        ErpCacheLib.reInitAccPrd(1);
    }

    @AfterClass
    public static void dropDatabase() throws Exception {
        TestDatabase.drop(DB);
        for (String cache : new String[] {"erp_accPrdSetting", "erp_accPrd"}) {
            CawCache.remove(cache, 1L);
        }
    }

    @Test
    public void onlyTheUnpostedVoucherStopsThePosting() {
        FacesAssistant.resetOffRequest();
        UserDto user = new UserDto();
        user.setUid(1L);
        CawContext.setUser(user);
        PostPlBean bean = new PostPlBean();
        // the screen without its menu's stock check (PostPLListener), which asks the JSF view for the bean
        FrameController controller = (FrameController) ViewController.create(bean, Map.of("beId", "1"));
        controller.bind(bean);
        controller.setVariable("targetAccId", 3L);
        bean.setStaffId(1);
        // the grid's row of 2025-01, below the year's row
        controller.actionPerformed(new EditTable() {
            @Override
            public int getCellRow() {
                return 2;
            }
        }, "btnGenVoucher");

        SqlTable stopping = (SqlTable) controller.getVariable("noValidJl");
        assertEquals(1, stopping.size());
        assertEquals("JV2", stopping.getString(1, "t.hId.maint.code"));
    }
}
