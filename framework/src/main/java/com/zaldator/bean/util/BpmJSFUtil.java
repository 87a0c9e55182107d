package com.zaldator.bean.util;

import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.config.ZTreeSimpleNode;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.formula.VariableOption;
import com.zaldator.web.config.DialogCallback;
import com.zaldator.web.config.DialogObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Formulas over the fields of a field tree, for the screens that let users write them.
 */
public class BpmJSFUtil {

    public static List<VariableOption> getFormulaVarList(List<ZTreeSimpleNode> nodes) {
        return FormulaUtil.getFormulaVarList(nodes);
    }

    /** Values to try the formula with: 1 for each variable. */
    public static Map<String, Object> getFormulaTestData(List<ZTreeSimpleNode> nodes, List<VariableOption> variables) {
        Map<String, Object> testData = new HashMap<>();
        appendFormulaTestInfo(nodes, variables, testData);
        return testData;
    }

    public static void appendFormulaTestInfo(List<ZTreeSimpleNode> nodes, List<VariableOption> variables,
            Map<String, Object> testData) {
        for (VariableOption variable : variables) {
            testData.putIfAbsent(variable.getKey(), 1);
        }
    }

    /**
     * Opens the formula editor for the field of the given id, with the tree's fields as
     * variables; the formula written there goes back into the field.
     */
    public static void formulaHandler(String fieldId, List<ZTreeSimpleNode> nodes, boolean multiLine) {
        List<VariableOption> variables = getFormulaVarList(nodes);
        FormulaUtil.openEditor("", variables, false, getFormulaTestData(nodes, variables), "String", multiLine,
                (DialogCallback & Serializable) dialog -> {
                    if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK && dialog.getCloseObject() != null) {
                        FacesAssistant.getCurrentInstance().execute("if(window.myFrame){myFrame.insertText('"
                                + WebUtil.encodeJsText(WebUtil.getFacesId(fieldId)) + "','"
                                + WebUtil.encodeJsText(dialog.getCloseObject().toString()) + "');}");
                    }
                });
    }
}
