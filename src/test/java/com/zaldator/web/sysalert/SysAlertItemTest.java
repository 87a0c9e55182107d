/*
 * Drives system alerts against a created test database: SysAlertUtil.sendAlert addresses an alert
 * to user 1, SysAlertItem.userAlerts lists that user's unread alerts, and opening one through its
 * view or its render's action marks it read. The user and the voucher and stock renderers are set
 * once for the class, and each test ends with no unread alert, so the other test's get(0) finds
 * its own alert.
 */
package com.zaldator.web.sysalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.bean.view.AlertViewController;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.SysAlertUtil;
import com.zaldator.erp.ac.share.alert.VoucherAlert;
import com.zaldator.erp.ac.web.sysalert.VoucherAlertRender;
import com.zaldator.erp.ac.web.sysalert.VoucherAlertViewBean;
import com.zaldator.erp.trdg.share.message.StockAlert;
import com.zaldator.erp.trdg.web.sysalert.StockAlertRender;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.sysalert.render.AbstractAlertRender;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A voucher rule's alert (VoucherEJB) on the user's main page, opened on its page (voucherAlertView). */
public class SysAlertItemTest {

    private static final String DB = "erp_test_sysalert";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        UserDto user = new UserDto();
        user.setUid(1L);
        CawContext.setUser(user);
        // AbstractAlertRender.getRender picks an item's render from the classes registered here.
        AbstractAlertRender.addRenderers(Arrays.asList(VoucherAlertRender.class, StockAlertRender.class));
    }

    @AfterClass
    public static void tearDown() throws Exception {
        CawContext.clearUser();
        TestDatabase.drop(DB);
    }

    @Test
    public void anAlertSentToTheUserIsListedUntilItsPageOpensIt() {
        VoucherAlert alert = new VoucherAlert();
        alert.setModuleName("viewJl");
        alert.setStatus("ce01_ac.voucherAlertBatchGen");
        alert.setCode("R1");
        alert.setDetail("{}");
        // The singleton list addresses the alert to the uid set in setUp.
        SysAlertUtil.sendAlert(alert, Collections.singletonList(1L));

        List<SysAlertItem> items = SysAlertItem.userAlerts();
        assertEquals(1, items.size());
        String id = items.get(0).getId();
        assertEquals("R1", ((VoucherAlert) items.get(0).getAlertObj()).getCode());
        // The view address carries the item's id as alertId, the parameter ViewController.create
        // reads below.
        assertEquals("/view/erp/ac/alert/voucherAlertView.faces?xxx=yy&alertId=" + id, items.get(0).getViewAddress());

        // Creating the controller with that alertId yields an AlertViewController and marks the
        // alert read, so it is no longer listed.
        ViewController controller = ViewController.create(new VoucherAlertViewBean(), Collections.singletonMap("alertId", id));
        assertTrue(controller instanceof AlertViewController);
        assertEquals(0, SysAlertItem.userAlerts().size());
        // read, it opens again in another session; an alert that is not the user's opens on nothing
        FacesUtil.getSessionMap().clear();
        controller = ViewController.create(new VoucherAlertViewBean(), Collections.singletonMap("alertId", id));
        assertEquals("R1", ((VoucherAlert) ((AlertViewController) controller).getAlertItem().getAlertObj()).getCode());
        // An id that is none of the user's alerts gives an item whose alert object is null rather
        // than a failure.
        controller = ViewController.create(new VoucherAlertViewBean(), Collections.singletonMap("alertId", "999"));
        assertEquals(null, ((AlertViewController) controller).getAlertItem().getAlertObj());
    }

    /** The stock cost run's alert (CostEJB): its Go to on the main page opens the screen of its run, a menu item. */
    @Test
    public void aStockAlertsGoToOpensTheScreenOfItsRun() {
        StockAlert alert = new StockAlert();
        alert.setMessage("ce01_trdg.stockAlert");
        alert.setBeId(3L);
        alert.setChk(true);
        SysAlertUtil.sendAlert(alert, Collections.singletonList(1L));

        SysAlertItem item = SysAlertItem.userAlerts().get(0);
        FacesAssistant.resetOffRequest();
        // The doAction command adds one script that opens the run's frame with its beId, and marks
        // the alert read.
        AbstractAlertRender.getRender(item).decodeAlert(null, item, "doAction");
        assertEquals("top.myApp.openFrame('trdgCheckStockData',{\"beId\":3});", FacesAssistant.getCurrentInstance().getScripts().get(0));
        // Both menu codes must resolve to registered navigation menus.
        assertNotNull(CawGlobal.getNavMenu("trdgCheckStockData"));
        assertNotNull(CawGlobal.getNavMenu("trdgUpdateStockCost"));
        assertEquals(0, SysAlertItem.userAlerts().size());
    }
}
