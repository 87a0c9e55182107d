/*
 * Runs a small dialog that asks for a code and returns it to the caller. Initialization clears the
 * "code" variable and exposes the caller's "isFM" parameter to the page as a boolean. Confirm
 * closes with OK and a JSON object holding the entered code, plus the caller's parameters when
 * there are any. Cancel closes with no result.
 */
package com.zaldator.erp.core.bean.view.dialog;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.view.DialogController;
import com.zaldator.bean.view.DialogViewListener;
import com.zaldator.bean.view.ViewBean;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.config.DialogObject;

import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "coreGenDocType")
@ViewScoped
public class GenDocTypeBean extends ViewBean implements DialogViewListener {
    private static final long serialVersionUID = 1L;

    @Override
    protected void initialized() {
        getController().setVariable("code", "");
        getController().setVariable("isFM", ConvertLib.toBoolean(getController().getParam("isFM")));
    }

    private DialogController getController() {
        return (DialogController) controller;
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        String actionCommand = vae.getActionCommand();
        if ("confirm".equals(actionCommand)) {
            JSONObject object = new JSONObject();
            object.put("code", getController().getVariable("code"));
            Map<String, Object> params = getController().getParams();
            // The caller's parameters are echoed back only when the map is non-null and non-empty,
            // so an empty map adds no "params" key.
            if (params != null && params.size() > 0)
                object.put("params", params);
            ((DialogController) controller).closeDialog(DialogObject.DialogStatus.OK, object);
            return;
        }

        if ("cancel".equals(actionCommand)) {
            getController().closeDialog(DialogObject.DialogStatus.CANCEL, null);
            return;
        }
    }

    @Override
    public boolean beforeClose(DialogObject returnObject) {
        // Every close request returns true; nothing is checked before the dialog shuts.
        return true;
    }
}
