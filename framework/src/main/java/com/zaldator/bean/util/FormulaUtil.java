package com.zaldator.bean.util;

import com.zaldator.core.share.udf.FormulaLib;
import com.zaldator.ui.config.ZTreeSimpleNode;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.formula.VariableOption;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogCallback;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

/**
 * Formulas: their editor (a dialog that answers through a callback with the formula) and their
 * evaluation, as JavaScript expressions over named variables.
 */
public class FormulaUtil {

    /** The page of the formula editor. */
    public static final String EDITOR_URL = "/view/dialog/formulaEditor.faces";

    public static void openEditor(String formula, DialogCallback callback) {
        openEditor(formula, new ArrayList<>(), false, new HashMap<>(), "String", false, callback);
    }

    public static void openEditor(String formula, List<VariableOption> variables, Map<String, Object> testData,
            DialogCallback callback) {
        openEditor(formula, variables, false, testData, "String", false, callback);
    }

    /** Opens the editor, which answers with a JSON object ("formula"), as the callers of this form read it. */
    public static void openEditor(String formula, List<VariableOption> variables, Object testData, String returnType,
            boolean multiLine, DialogCallback callback) {
        openEditor(formula, variables, true, (Map<String, Object>) testData, returnType, multiLine, callback);
    }

    /**
     * Opens the editor on the formula with the variables it may use and values to try it with.
     *
     * @param returnJson whether the editor answers with a JSON object ("formula") rather than
     *        the formula's text
     * @param returnType the type of the formula's value: String, Number, Boolean
     * @param multiLine whether the formula may span lines
     */
    public static void openEditor(String formula, List<VariableOption> variables, boolean returnJson,
            Map<String, Object> testData, String returnType, boolean multiLine, DialogCallback callback) {
        CawDialog dialog = new CawDialog(EDITOR_URL, "formulaEditor");
        dialog.addParam("formula", formula == null ? "" : formula);
        dialog.addParam("variables", new ArrayList<>(variables == null ? new ArrayList<>() : variables));
        dialog.addParam("testData", testData == null ? new HashMap<>() : new HashMap<>(testData));
        dialog.addParam("returnType", returnType);
        dialog.addParam("returnJson", returnJson);
        dialog.addParam("multiLine", multiLine);
        dialog.setCallback(callback);
        WebUtil.showDialog(dialog);
    }

    /** The variables of the value nodes of a field tree (nodes with a value; folders have none). */
    public static List<VariableOption> getFormulaVarList(List<ZTreeSimpleNode> nodes) {
        List<VariableOption> variables = new ArrayList<>();
        for (ZTreeSimpleNode node : nodes) {
            if (node.getValue() != null) {
                variables.add(new VariableOption(node.getValue().toString(), node.getName()));
            }
        }
        return variables;
    }

    /**
     * Evaluates the formula with the variables and returns its value, of the return type
     * (String, Number or Boolean), as JSON: a text comes back quoted. A variable may be written
     * "@D_" + its name, as FormulaLib reads a formula's data. The engine gives the formula no Java
     * class: a formula that names one fails as any invalid formula does.
     */
    public static String execFormula(String formula, HashMap<Object, Object> variables, String returnType) {
        ScriptEngine engine = FormulaLib.newEngine();
        for (Map.Entry<Object, Object> variable : variables.entrySet()) {
            engine.put(String.valueOf(variable.getKey()).replace("@D_", "D_"), variable.getValue());
        }
        Object value;
        try {
            value = engine.eval(FormulaLib.functions(engine.getBindings(ScriptContext.ENGINE_SCOPE), new HashMap<>())
                    + formula.replaceAll("@D_(\\w+)", "D_$1"));
        } catch (ScriptException | ReflectiveOperationException e) {
            return null;
        }
        if ("Number".equalsIgnoreCase(returnType)) {
            value = value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(String.valueOf(value));
        } else if ("Boolean".equalsIgnoreCase(returnType)) {
            value = Boolean.valueOf(String.valueOf(value));
        } else {
            value = String.valueOf(value);
        }
        return JSON.toJSONString(value);
    }
}
