package com.zaldator.core.share.dto.formula;

/** The type of a formula's result. */
public enum FormulaReturnType {
    DATE("date"), NUMBER("number"), DATETIME("datetime"), STRING("string"), BOOLEAN("boolean");

    private final String value;

    FormulaReturnType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The type of the value ("number", ...) or of the constant's name; STRING when none matches. */
    public static FormulaReturnType getFormulaReturnType(String value) {
        for (FormulaReturnType type : values()) {
            if (type.value.equalsIgnoreCase(value) || type.name().equalsIgnoreCase(value)) {
                return type;
            }
        }
        return STRING;
    }
}
