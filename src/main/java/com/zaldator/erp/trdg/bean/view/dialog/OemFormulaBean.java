/*
 * Backs a formula editor dialog. Initialization reads the starting formula and the editable flag
 * from the dialog controller's params. Clicking token buttons appends parameters to the formula
 * text. The OK button validates through OemIcsUtil and, only on success, closes with the formula
 * under "formulaData". The validate button posts a success or error message without closing, and
 * quit closes with CANCEL and no params.
 */
package com.zaldator.erp.trdg.bean.view.dialog;

import com.zaldator.bean.view.DialogController;
import com.zaldator.bean.view.DialogViewListener;
import com.zaldator.bean.view.ViewBean;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.trdg.share.util.OemIcsUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebMessage;
import com.zaldator.web.WebUtil;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.util.MessageUtil;

import java.util.HashMap;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.context.FacesContext;
import javax.faces.event.AjaxBehaviorEvent;

@ManagedBean(name = "oemFormula")
@ViewScoped
public class OemFormulaBean extends ViewBean implements DialogViewListener {
    private static final long serialVersionUID = 1L;

    /**
     * This empty default is kept when the caller passes no formulaData, so the appending in
     * clickButton starts from "".
     */
    private String formula = "";
    private boolean editable = false;

    @Override
    protected void initialized() {
        super.initialized();
        if (getController().getParam("formulaData") != null) {
            this.formula = (String) getController().getParam("formulaData");
        }
        // Unlike formulaData, this param has no null check, so callers must always supply it as a
        // Boolean.
        this.editable = (Boolean) getController().getParam("editable");
    }

    private DialogController getController() {
        return (DialogController) this.controller;
    }

    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);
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
        super.actionPerformed(vae);
        // The branch is chosen by component id; ids other than these three are left entirely to
        // super.actionPerformed.
        if (vae.getComponent().getId().equals("btn_ok")) {
            if (OemIcsUtil.validateFormula(formula)) {
                Map<String, Object> params = new HashMap<>();
                // The key matches the param read in initialized, so the returned value can be
                // passed back in when the dialog is reopened.
                params.put("formulaData", formula);
                getController().closeDialog(DialogObject.DialogStatus.OK, params);
            } else {
                // An invalid formula leaves the dialog open with an error message.
                MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.invalidFormula"));
            }
        } else if (vae.getComponent().getId().equals("btn_quit")) {
            getController().closeDialog(DialogObject.DialogStatus.CANCEL, null);
        } else if (vae.getComponent().getId().equals("btn_validate")) {
            if (OemIcsUtil.validateFormula(formula)) {
                MessageUtil.postMessage(WebMessage.MessageType.SUCCESS, CawGlobal.getMess("ce01_core.validFormula"));
            } else {
                MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.invalidFormula"));
            }
        }
    }

    @Override
    public boolean beforeClose(DialogObject returnObject) {
        // Always returns true, so closing is never vetoed.
        return true;
    }

    /**
     * Appends the formula parameter of the clicked button to the formula.
     */
    public void clickButton(AjaxBehaviorEvent event){
        FacesContext context = FacesContext.getCurrentInstance();
        Map<String, String> params = context.getExternalContext().getRequestParameterMap();
        // The clicked button is identified by the "javax.faces.behavior.event" request parameter,
        // which OemIcsUtil maps to the token to insert; an empty result changes nothing.
        String btnName = params.get("javax.faces.behavior.event");
        String insertValue = OemIcsUtil.getFormulaPara(btnName);
        if (!StringLib.isEmpty(insertValue)){
            // Tokens are separated by one space, except the first: an empty formula plus "A" gives
            // "A", and then "+" gives "A +".
            this.formula += (StringLib.isEmpty(formula) ? insertValue : " " + insertValue);
            // Re-renders the itFormula component so the input shows the appended text.
            WebUtil.update(new String[]{"itFormula"});
        }
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public boolean getEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }
}
