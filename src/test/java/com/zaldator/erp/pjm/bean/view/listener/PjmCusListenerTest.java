/*
 * Builds a customer entity whose siteadd sub-table holds one row with siteCode S1, gives it to a
 * "cus" controller, runs the listener through initialization, a value change and a save, and
 * expects no faces message to have been queued.
 */
package com.zaldator.erp.pjm.bean.view.listener;

import static org.junit.Assert.assertTrue;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.ui.application.FacesAssistant;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

/** The project part's listener of the customer screen (cus), on a customer with a site address. */
public class PjmCusListenerTest {

    @Test
    public void changingAFieldOrSavingShowsNoMessage() {
        // Starts from a fresh off-request faces state, so the empty-message check at the end sees
        // only what this test's calls add.
        FacesAssistant.resetOffRequest();
        SqlTable siteadd = new SqlTable("siteadd");
        siteadd.addField(new SqlTableField("siteCode", String.class));
        siteadd.setString(siteadd.addRow(), "siteCode", "S1");
        Map<String, SqlTable> subDatas = new HashMap<>();
        subDatas.put("siteadd", siteadd);
        SqlEntity entity = new SqlEntity();
        entity.setSubDatas(subDatas);
        ModuleController controller = new ModuleController("cus");
        controller.setEntity(entity);
        PjmCusListener listener = new PjmCusListener();
        // The listener gets the controller that holds the entity before any other callback runs,
        // the same order a screen would use.
        listener.controllerInitialized(controller);
        // The change event is null, so the listener must cope with a change that carries no event
        // details.
        listener.valueChange(null);
        listener.beforeSave(new ModuleAction(ModuleAction.ActionType.save, null));
        assertTrue(FacesAssistant.getCurrentInstance().getMessages().isEmpty());
    }
}
