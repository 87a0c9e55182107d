/*
 * Runs a small dialog that collects two codes together with two "needed" flags from the dialog
 * opener, and hands all four back when the user confirms. initialized puts them into controller
 * variables so the view can bind to them. The codes start as empty strings and the flags are
 * copied from the dialog params. On confirm the variables are read back, so the caller receives
 * whatever the view changed. On cancel the dialog closes with no result.
 */
package com.zaldator.erp.trdg.bean.view.dialog;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.view.DialogController;
import com.zaldator.bean.view.DialogViewListener;
import com.zaldator.bean.view.ViewBean;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.config.DialogObject;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "trdgGenOsK")
@ViewScoped
public class GenOsKBean extends ViewBean implements DialogViewListener {

    private static final long serialVersionUID = 1L;

    @Override
    protected void initialized() {
        getController().setVariable("osCode", "");
        getController().setVariable("kCode", "");
        // The cast unboxes the param, so a missing OS_need or K_need param throws
        // NullPointerException instead of defaulting to false.
        getController().setVariable("OS_need", (boolean) getController().getParam("OS_need"));
        getController().setVariable("K_need", (boolean) getController().getParam("K_need"));
    }

    /**
     * Valid only while this bean serves a dialog, because the inherited controller is cast to
     * DialogController.
     */
    private DialogController getController() {
        return (DialogController) controller;
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        final String actionCommand = vae.getActionCommand();
        if ("confirm".equals(actionCommand)) {

            // The result always carries all four keys, including the flags even when the view did
            // not change them, so the opener can read each one without a null check on the key.
            final JSONObject object = new JSONObject();
            object.put("osCode", getController().getVariable("osCode"));
            object.put("kCode", getController().getVariable("kCode"));
            object.put("OS_need", getController().getVariable("OS_need"));
            object.put("K_need", getController().getVariable("K_need"));

            ((DialogController) controller)
                    .closeDialog(DialogObject.DialogStatus.OK, object);

            return;

        }
        // Any other action command falls through and does nothing.
        if ("cancel".equals(actionCommand)) {
            ((DialogController) controller)
                    .closeDialog(DialogObject.DialogStatus.CANCEL, null);
            return;
        }
    }

    /**
     * Always allows the dialog to close.
     */
    @Override
    public boolean beforeClose(DialogObject returnObject) {
        return true;
    }
}
