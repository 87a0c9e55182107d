/*
 * A yes/no confirmation dialog that receives a conflict table through the dialog parameter
 * "conflictTable". Pressing yes closes the dialog with that same table under the same key.
 * Pressing no closes it with no payload.
 */
package com.zaldator.erp.core.bean.view.dialog;

import com.zaldator.bean.view.DialogController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.erp.core.bean.view.MacViewBean;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.config.DialogObject;

import java.util.HashMap;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "coreAttValueUpdateAccess")
@ViewScoped
public class AttributeValueUpdateAccessDialogBean extends MacViewBean {

    private static final long serialVersionUID = 1L;

    private SqlTable conflictTable = new SqlTable();

    public AttributeValueUpdateAccessDialogBean() {
    }

    @Override
    public DialogController getController() {
        // This cast assumes the bean is always opened as a dialog, so that the inherited
        // controller is a DialogController; otherwise it throws ClassCastException.
        return (DialogController) controller;
    }

    @Override
    protected void initialized() {
        super.initialized();
        // The parent initialisation runs first, and then the table passed in by the opener
        // replaces the empty default.
        conflictTable = (SqlTable) getController().getParam("conflictTable");
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);
        // Components with any other id fall through without closing the dialog.
        if (vae.getComponent().getId().equals("btn_yes")) {
            Map<String, Object> params = new HashMap<>();
            params.put("conflictTable", conflictTable);
            // The table goes back under the same key it arrived with, so the caller reads it
            // exactly as it passed it in.
            getController().closeDialog(DialogObject.DialogStatus.YES, params);
        } else if (vae.getComponent().getId().equals("btn_no")) {
            getController().closeDialog(DialogObject.DialogStatus.NO, null);
        }
    }

    public SqlTable getConflictTable() {
        return conflictTable;
    }

    public void setConflictTable(SqlTable conflictTable) {
        this.conflictTable = conflictTable;
    }
}
