/*
 * Dialog bean for editing a condition: on open the condRule and desc params are copied into view
 * variables, ok returns them with the caller's rowIndex as JSON under an OK status, and cancel
 * closes with no data.
 */
package com.zaldator.erp.trdg.bean.view.dialog;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.view.DialogController;
import com.zaldator.bean.view.ViewBean;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.config.DialogObject;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

/**
 * The condition of a lot number rule (conditionSetting, opened by LotnoConfBean's condRuleButton):
 * the rule's condition and its description, handed back with the row that opened it.
 */
@ManagedBean(name = "trdgConditionSetting")
@ViewScoped
public class ConditionSettingBean extends ViewBean {

    private static final long serialVersionUID = 1L;

    @Override
    protected void initialized() {
        super.initialized();
        controller.setVariable("condRule", ConvertLib.toString(getController().getParam("condRule")));
        controller.setVariable("desc", ConvertLib.toString(getController().getParam("desc")));
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);
        if ("ok".equals(vae.getActionCommand())) {
            JSONObject conditionData = new JSONObject();
            // rowIndex comes from the param, not a variable, so it goes back unchanged to the
            // caller that passed it.
            conditionData.put("rowIndex", ConvertLib.toInteger(getController().getParam("rowIndex")));
            conditionData.put("condRule", ConvertLib.toString(controller.getVariable("condRule")));
            conditionData.put("desc", ConvertLib.toString(controller.getVariable("desc")));
            getController().closeDialog(DialogObject.DialogStatus.OK, conditionData);
        } else if ("cancel".equals(vae.getActionCommand())) {
            // Cancel returns null data, so no edited values reach the caller.
            getController().closeDialog(DialogObject.DialogStatus.CANCEL, null);
        }
    }

    /**
     * controller is cast on each call; a bean opened outside a DialogController fails here with
     * ClassCastException.
     */
    private DialogController getController() {
        return (DialogController) controller;
    }
}
