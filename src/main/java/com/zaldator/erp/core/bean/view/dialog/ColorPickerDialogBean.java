/*
 * Edits a single colour string in a dialog. initialized() seeds the value from the "color"
 * parameter. A change on the "colorValue" component re-renders that component. Confirm closes the
 * dialog and returns the current value under the same "color" key, while cancel closes it with no
 * payload.
 */
package com.zaldator.erp.core.bean.view.dialog;

import com.zaldator.bean.view.DialogController;
import com.zaldator.bean.view.ViewBean;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.config.DialogObject;

import java.util.HashMap;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

@ManagedBean(name = "coreColorPickerDialog")
@ViewScoped
public class ColorPickerDialogBean extends ViewBean {

    private static final long serialVersionUID = 1L;

    /**
     * Bound to the view through its getter and setter. It holds whatever string the picker last
     * set, unvalidated.
     */
    String colorValue;

    public String getColorValue() {
        return colorValue;
    }

    public void setColorValue(String colorValue) {
        this.colorValue = colorValue;
    }

    @Override
    protected void initialized() {
        // The opener's "color" parameter becomes the starting value through ConvertLib.toString.
        colorValue = ConvertLib.toString(getController().getParam("color"));
    }

    /**
     * This cast assumes the bean is always opened as a dialog.
     */
    private DialogController getController() {
        return (DialogController) controller;
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
        UIComponent component = vce.getComponent();
        // Only the colour input itself is refreshed, so that it shows the value just set.
        if (MacUtil.isIn(component.getId(), "colorValue")) {
            WebUtil.update(vce.getComponent());
        }
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        String actionCommand = vae.getActionCommand();
        if ("confirm".equals(actionCommand)) {
            Map<String, Object> obj = new HashMap<>();
            // The key matches the input parameter, so the caller reads the result the same way it
            // passed the initial colour.
            obj.put("color", getColorValue());
            ((DialogController) controller).closeDialog(DialogObject.DialogStatus.OK, obj);
            return;
        }
        if ("cancel".equals(actionCommand)) {
            ((DialogController) controller).closeDialog(DialogObject.DialogStatus.CANCEL, null);
            return;
        }
    }

    /**
     * The title is resolved from the message key on each call.
     */
    public String getTitle() {
        return CawGlobal.getMess("faces.caw.inputColor");
    }
}
