/*
 * Backs a read-only dialog listing the "maint" records found by ErpQueryUtil whose fromInterCoId
 * equals the curJlId parameter and is non-zero. The table is loaded once, when the controller is
 * initialized. A "view" action on an edit-table row opens the "jl" frame with that row's id, and
 * "quit" closes the dialog with OK. The remaining listener callbacks do nothing or accept every
 * value.
 */
package com.zaldator.erp.ac.bean.view.dialog;

import com.zaldator.bean.view.DialogController;
import com.zaldator.bean.view.DialogViewListener;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.config.DialogObject;

import java.util.HashMap;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name="acViewMultiFlow")
@ViewScoped
public class ViewMultiFlowBean implements DialogViewListener {

    /**
     * Set in controllerInitialized; actionPerformed relies on it to close the dialog.
     */
    DialogController controller;

    SqlTable viewTable;

    @Override
    public void controllerInitialized(ViewController control) {
        controller = (DialogController) control;

        // curJlId is concatenated into the condition string. If curJlId is 0, the condition
        // becomes "= 0 and != 0" and matches nothing.
        long curJlId = ConvertLib.toLong(controller.getParam("curJlId"));
        viewTable = ErpQueryUtil.searchDataByCond("maint","fromInterCoId = "+curJlId+" and fromInterCoId != 0");
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        String actionCommand = vae.getActionCommand();
        if ("quit".equals(actionCommand)) {
            controller.closeDialog(DialogObject.DialogStatus.OK, null);
            return;
        }

        if(vae.getComponent() instanceof EditTable){
            EditTable eTable = (EditTable)vae.getComponent();
            // The clicked cell's row is used directly as the row index into viewTable, which
            // assumes the edit table shows viewTable's rows in the same order.
            int rowIndex = eTable.getCellRow();
            if("view".equals(actionCommand)){
                Map<String, Object> params = new HashMap<>();
                params.put("id",viewTable.getLong(rowIndex,"id"));
                WebUtil.openFrame("jl", params);
            }
        }
    }

    @Override
    public void lookupParameter(LookupDecorateEvent event) {

    }

    @Override
    public boolean validateValue(ValidateEvent ve) {
        return true;
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {

    }

    @Override
    public void dialogCallback(ViewActionEvent vae) {

    }

    @Override
    public boolean beforeClose(DialogObject returnObject) {
        return true;
    }

    public SqlTable getViewTable() {
        return viewTable;
    }

    public void setViewTable(SqlTable viewTable) {
        this.viewTable = viewTable;
    }
}
