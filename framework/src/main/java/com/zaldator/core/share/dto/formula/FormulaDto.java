package com.zaldator.core.share.dto.formula;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** A formula to work out: its text, the type of its result, the values of its variables and whether an error is thrown or gives an empty result. */
public class FormulaDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String formula = "";
    private FormulaReturnType type = FormulaReturnType.STRING;
    private Map<String, Object> data = new HashMap<>();
    private boolean throwEx;

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public FormulaReturnType getType() {
        return type;
    }

    public void setType(FormulaReturnType type) {
        this.type = type;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    public boolean isThrowEx() {
        return throwEx;
    }

    public void setThrowEx(boolean throwEx) {
        this.throwEx = throwEx;
    }

}
