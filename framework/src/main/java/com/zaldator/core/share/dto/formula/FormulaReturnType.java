package com.zaldator.core.share.dto.formula;

public enum FormulaReturnType {
    DATE, NUMBER, DATETIME, STRING, BOOLEAN;

    public static FormulaReturnType getFormulaReturnType(String arg0) {
        throw new UnsupportedOperationException();
    }

    public String getValue() {
        throw new UnsupportedOperationException();
    }
}
