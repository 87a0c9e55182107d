/*
 * Backs a yes/no dialog. The "btn_yes" and "btn_no" commands close the dialog through its
 * controller with a YES or NO status and no returned data, and any other command is ignored.
 */
package com.zaldator.erp.sggst.bean.view.dialog;

import com.zaldator.bean.view.DialogController;
import com.zaldator.erp.core.bean.view.MacViewBean;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.config.DialogObject;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "gstOutputTaxDialog")
@ViewScoped
public class GstOutputTaxDialogBean extends MacViewBean {

    private static final long serialVersionUID = 1L;

    @Override
    protected void initialized() {
    }

    @Override
    public DialogController getController() {
        // The inherited controller is cast to DialogController, so a controller of any other type
        // makes this throw ClassCastException.
        return (DialogController) controller;
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        if ("btn_yes".equals(vae.getActionCommand())) {
            getController().closeDialog(DialogObject.DialogStatus.YES, null);
        } else if ("btn_no".equals(vae.getActionCommand())) {
            getController().closeDialog(DialogObject.DialogStatus.NO, null);
        }
    }

}
