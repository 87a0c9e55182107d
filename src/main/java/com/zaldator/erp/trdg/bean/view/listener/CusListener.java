/*
 * A module view listener that keeps the controller given in controllerInitialized. After a record
 * is created, read successfully or refreshed, it sets the view variable enableQC from
 * TradeUtil.isQCEnabled for the controller's beId. Its other hooks change nothing, and
 * validateValue accepts every value.
 */
package com.zaldator.erp.trdg.bean.view.listener;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.ModuleViewListener;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;

import javax.faces.component.UIComponent;

public class CusListener implements ModuleViewListener {

    ModuleController controller;

    public void controllerInitialized(ViewController rootController) {
        this.controller = (ModuleController) rootController;
    }

    private SqlEntity getEntity() {
        if (this.controller != null) {
            return this.controller.getEntity();
        }
        return null;
    }

    public void afterCreated(ModuleAction action) {
        prepareData(action);
    }

    public void afterRead(ModuleAction action) {
        // Prepares data only when the read reported a true status; a missing status counts as
        // false.
        if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
            prepareData(action);
        }
    }

    public void afterRefresh(ModuleAction action) {
        prepareData(action);
    }

    private void prepareData(ModuleAction action) {
        // Uses the controller stored by controllerInitialized, so that hook must have run before
        // any after-action hook.
        this.controller.setVariable("enableQC", TradeUtil.isQCEnabled(this.controller.getBeId()));
    }

    public void lookupParameter(LookupDecorateEvent event) {

        final StParameter param = (StParameter) event.getSource();
        param.getAppendConds();

        if (event.getStSearch().equals("qcset")) {
        }
    }

    /**
     * Returns true, so this listener rejects no value.
     */
    public boolean validateValue(ValidateEvent ve) {
        return true;
    }

    public void valueChange(ValueChangeEvent vce) {
        final UIComponent component = vce.getComponent();
        if (component.getId().equals("cus_qcRequired")) {
        }
    }

    public void actionPerformed(ViewActionEvent vae) {

    }

    public void dialogCallback(ViewActionEvent vae) {

    }
}
