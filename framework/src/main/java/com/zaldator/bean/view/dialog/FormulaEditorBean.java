/*
 * Backs a dialog that edits a formula's text. initialized copies the formula and the variable list
 * from the dialog parameters. validate evaluates the current text with FormulaUtil.execFormula
 * against the test data and shows the outcome as a message, leaving the dialog open. ok closes
 * with the formula, wrapped in a JSON object when "returnJson" is set; cancel closes with null.
 */
package com.zaldator.bean.view.dialog;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.util.FormulaUtil;
import com.zaldator.bean.view.DialogController;
import com.zaldator.bean.view.ViewBean;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.formula.VariableOption;
import com.zaldator.web.config.DialogObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

/**
 * The formula editor (FormulaUtil.openEditor, /view/dialog/formulaEditor.faces): the formula, the variables it may
 * use (put in at the cursor), Validate (the formula worked out with the test data, as FormulaUtil.execFormula does)
 * and OK, which answers the formula, or a JSON object with it under "formula" when the opener asked for JSON.
 */
@ManagedBean(name = "cawFormulaEditor")
@ViewScoped
public class FormulaEditorBean extends ViewBean {

    private static final long serialVersionUID = 1L;

    private String formula = "";
    private List<VariableOption> variables = new ArrayList<>();

    private DialogController getController() {
        return (DialogController) controller;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void initialized() {
        formula = ConvertLib.toString(getController().getParam("formula"));
        Object vars = getController().getParam("variables");
        if (vars instanceof List) {
            // A new list, so changes to it do not reach the caller's list; its elements are taken
            // as VariableOption without a check.
            variables = new ArrayList<>((List<VariableOption>) vars);
        }
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula == null ? "" : formula;
    }

    public List<VariableOption> getVariables() {
        return variables;
    }

    /**
     * Read from the parameters on each call instead of being stored in initialized.
     */
    public boolean isMultiLine() {
        return ConvertLib.toBoolean(getController().getParam("multiLine"));
    }

    @SuppressWarnings("unchecked")
    public void validate() {
        Object testData = getController().getParam("testData");
        HashMap<Object, Object> values = new HashMap<>();
        // Copied into a new map, so the putIfAbsent below does not change the opener's test data.
        if (testData instanceof Map) {
            values.putAll((Map<Object, Object>) testData);
        }
        for (VariableOption variable : variables) {
            // Every variable key is present, null when it has no test value, while a test value
            // already given is kept.
            values.putIfAbsent(variable.getKey(), null);
        }
        // A null result is treated as a failed evaluation and shown as "Invalid formula";
        // otherwise the value follows "= ".
        String value = FormulaUtil.execFormula(formula, values, ConvertLib.toString(getController().getParam("returnType")));
        WebUtil.showMessage(value == null ? "Invalid formula" : "= " + value);
    }

    public void ok() {
        Object result = formula;
        // Without "returnJson" the dialog answers the plain String.
        if (ConvertLib.toBoolean(getController().getParam("returnJson"))) {
            JSONObject json = new JSONObject();
            json.put("formula", formula);
            result = json;
        }
        getController().closeDialog(DialogObject.DialogStatus.OK, result);
    }

    public void cancel() {
        getController().closeDialog(DialogObject.DialogStatus.CANCEL, null);
    }
}
