/*
 * Recomputes the view variable enableVirDept for the controller's business entity after a record
 * is created, refreshed or read successfully. A failed read, shown by a false or missing status,
 * keeps the previous value. lookupParameter and actionPerformed do nothing, while beforeAction,
 * validateValue and valueChange only pass through to ModuleRecordViewListener.
 */
package com.zaldator.erp.core.bean.listener;

import com.zaldator.bean.listener.ModuleRecordViewListener;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.erp.core.share.util.VirDeptUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;

public class CoreMassMailListener extends ModuleRecordViewListener {

    @Override
    public void afterCreated(ModuleAction action) {
        prepareData();
    }

    @Override
    public void afterRead(ModuleAction action) {
        if ((boolean) action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
            prepareData();
        }
    }

    @Override
    public void afterRefresh(ModuleAction action) {
        prepareData();
    }

    private void prepareData() {
        // 系統參數中是否啟用了虛擬部門
        controller.setVariable("enableVirDept", VirDeptUtil.enableVirDept(controller.getBeId()));
    }

    @Override
    public boolean beforeAction(ModuleAction action) {
        return super.beforeAction(action);
    }

    @Override
    public void lookupParameter(LookupDecorateEvent event) {
    }

    @Override
    public boolean validateValue(ValidateEvent ve) {
        return super.validateValue(ve);
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
    }

}
