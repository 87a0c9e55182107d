package com.zaldator.core.share.meta.search;

import java.io.Serializable;

/**
 * One condition of a search: "andOr leftBrackets leftField operator rightField rightBrackets",
 * or a ready condition (condString) in place of field, operator and value. The right field is a
 * value, or with FieldMode.value_formula a formula that gives it; rightFieldA is the upper bound
 * of a range.
 */
public class FormatCond implements Serializable {

    private static final long serialVersionUID = 1L;

    private String andOr = "and";
    private String leftBrackets = "";
    private String leftField = "";
    private String operator = "";
    private String rightField = "";
    private String rightFieldA = "";
    private int rightFieldMode = FieldMode.value.value();
    private String rightBrackets = "";
    private String condString = "";

    public String getAndOr() {
        return andOr;
    }

    public void setAndOr(String andOr) {
        this.andOr = andOr;
    }

    public String getLeftBrackets() {
        return leftBrackets;
    }

    public void setLeftBrackets(String leftBrackets) {
        this.leftBrackets = leftBrackets;
    }

    public String getLeftField() {
        return leftField;
    }

    public void setLeftField(String leftField) {
        this.leftField = leftField;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getRightField() {
        return rightField;
    }

    public void setRightField(String rightField) {
        this.rightField = rightField;
    }

    public String getRightFieldA() {
        return rightFieldA;
    }

    public void setRightFieldA(String rightFieldA) {
        this.rightFieldA = rightFieldA;
    }

    public int getRightFieldMode() {
        return rightFieldMode;
    }

    public void setRightFieldMode(int rightFieldMode) {
        this.rightFieldMode = rightFieldMode;
    }

    public String getRightBrackets() {
        return rightBrackets;
    }

    public void setRightBrackets(String rightBrackets) {
        this.rightBrackets = rightBrackets;
    }

    public String getCondString() {
        return condString;
    }

    public void setCondString(String condString) {
        this.condString = condString;
    }
}
