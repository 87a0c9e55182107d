/*
 * A record-view listener that ties a module record's "genModel" and "batchOption" fields to which
 * option controls are shown. After a create, after a refresh, and after a read whose status
 * parameter is true, it runs disableModel. For a record whose module is "pexp", disableModel
 * forces genModel to "false" and batchOption to "transaction" and makes both fields read-only. It
 * then shows or hides the batchOption field, indVoucherFormat and multiOptionGroup. Editing the
 * module field repeats this and re-renders "optionPanel". A row listener on the "accdfrule" table
 * takes its cell editability from footerCellEditable.
 */
package com.zaldator.erp.pexp.bean.view.listener;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.ViewController;
import com.zaldator.erp.core.bean.listener.MacModuleRecordViewListener;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.interfaces.TableActionListener;

import java.io.Serializable;

import javax.faces.component.UIComponent;

public class PexpAccDfListener extends MacModuleRecordViewListener implements Serializable {

    private static final long serialVersionUID = 1L;

    public void controllerInitialized(ViewController rootController) {
        // The cast assumes the root controller is a ModuleController.
        controller = (ModuleController) rootController;

        EditTableModel tableModel = getTableModel("accdfrule");
        // The row listener is only attached when the view has an "accdfrule" table model.
        if (tableModel != null) {
            tableModel.addListener(new AccdfRuleActionListener());
        }

    }

    @Override
    public void afterCreated(ModuleAction action) {
        super.afterCreated(action);
        prepareData( action);
    }

    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);
        // The status parameter defaults to false, so a read that does not report it leaves the
        // display as it was.
        if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
            prepareData(  action);
        }
    }

    @Override
    public void afterRefresh(ModuleAction action) {
        super.afterRefresh(action);
        prepareData(  action);
    }

    private void prepareData(ModuleAction action) {
        // control the display of records
        disableModel();
    }

    /**
     * disable model when module is pexp, then toggle the option fields
     */
    public void disableModel() {
        // Row 1 is the single main record.
        if (getMainData().getValueStr(1, "module").equals("pexp")) {
            getMainData().setValue(1, "genModel", "false");
            getMainData().setValue(1, "batchOption", "transaction");
            WebUtil.setReadonly(true, getMTName() + "_genModel", getMTName() + "_batchOption");
        }
        // These values are read after the forced writes, so a "pexp" record always continues with
        // genModel false and batchOption "transaction".
        boolean genModel = getMainData().getBoolean(1, "genModel");
        String batchOption = getMainData().getValueStr(1, "batchOption");
        // With genModel false and batchOption "module", batchOption and multiOptionGroup are shown
        // and indVoucherFormat is hidden. With genModel true, only indVoucherFormat is shown.
        WebUtil.setRendered(!genModel, "mainaccdf_batchOption");
        WebUtil.setRendered(batchOption.equals("transaction") || genModel,
                "mainaccdf_indVoucherFormat");
        WebUtil.setRendered(batchOption.equals("module") && !genModel,
                "multiOptionGroup");
    }

    public void valueChange(ValueChangeEvent vce) {
        UIComponent component = vce.getComponent();

        String id = component.getId();

        if ((getMTName() + "_module").equals(id)) {
            disableModel();
            // When a client-side fixedHeader object exists, the client is asked to rebuild its
            // header template before the option panel is re-rendered.
            FacesAssistant.getCurrentInstance().execute("if(fixedHeader) {fixedHeader.prototype.updateTemplate();};");
            WebUtil.update("optionPanel");
        }
    }

    /**
     * Every table, row and column is reported editable; the "accdfrule" branch changes nothing.
     */
    public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
        if("accdfrule".equals(tableName)) {

        }

        return true;
    }

    /**
     * This is a non-static inner class, so it can call the enclosing listener's
     * footerCellEditable. It is Serializable like its owner.
     */
    class AccdfRuleActionListener implements TableActionListener, Serializable {
        private static final long serialVersionUID = 1L;

        public boolean isCellEditable(String tableName, int rowIndex, String columnName) {
            return footerCellEditable(tableName, rowIndex, columnName);
        }
    }
}
