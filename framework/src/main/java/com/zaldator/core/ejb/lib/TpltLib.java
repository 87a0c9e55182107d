/*
 * Turns a text template into plain text by swapping each formula placeholder for the formula's
 * string value, building the result in one pass with appendReplacement and appendTail; a null
 * template gives null.
 */
package com.zaldator.core.ejb.lib;

import com.zaldator.core.share.dto.formula.FormulaDto;
import com.zaldator.core.share.dto.formula.FormulaReturnType;
import com.zaldator.core.share.udf.FormulaLib;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.ScriptException;

/**
 * Fills a text template: each "${[formula]}" in it is replaced by the formula's value, where
 * "@D_name" stands for the data named "name" (see com.zaldator.core.share.udf.FormulaLib).
 */
public class TpltLib {

    /**
     * The lazy match ends each placeholder at the first "]}", so "${[a]} and ${[b]}" yields two
     * formulas, a and b; DOTALL lets a formula span lines.
     */
    private static final Pattern FORMULA = Pattern.compile("\\$\\{\\[(.*?)\\]\\}", Pattern.DOTALL);

    public static String renderText(String template, Map<String, ?> data) throws ScriptException {
        if (template == null) {
            return null;
        }
        Matcher m = FORMULA.matcher(template);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String value = "";
            // A blank placeholder such as "${[ ]}" becomes "" without running a formula.
            if (!m.group(1).trim().isEmpty()) {
                FormulaDto dto = new FormulaDto();
                dto.setFormula(m.group(1));
                dto.setData(data == null ? new HashMap<>() : new HashMap<>(data));
                dto.setType(FormulaReturnType.STRING);
                dto.setThrowEx(true);
                try {
                    value = FormulaLib.run(dto);
                } catch (IllegalArgumentException e) {
                    // A formula's IllegalArgumentException is rethrown as ScriptException, ending
                    // the whole rendering.
                    throw new ScriptException(e.getMessage());
                }
            }
            // quoteReplacement keeps a "$" or "\" in the value literal; otherwise
            // appendReplacement would read "$1" as a group reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
