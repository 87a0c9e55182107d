package com.zaldator.core.share.meta.search;

/** The operators of filter criteria: a key ("equal", "in", ...) and the SQL operator it stands for. */
public enum Operators {
    EQUAL("equal", "="), UNEQUAL("unequal", "<>"), LARGERTHAN("largerThan", ">"), LARGEROREQUAL("largerOrEqual", ">="),
    LESSTHAN("lessThan", "<"), LESSOREQUAL("lessOrEqual", "<="), IN("in", "in"), NOTIN("notIn", "not in"),
    CONTAINS("contains", "like");

    private final String key;
    private final String value;

    Operators(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /** The SQL operator. */
    public String getValue() {
        return value;
    }

    /** The operator of a key, a SQL operator or a constant name; null when none matches. */
    public static Operators getOperator(String name) {
        for (Operators op : values()) {
            if (op.key.equalsIgnoreCase(name) || op.value.equalsIgnoreCase(name) || op.name().equalsIgnoreCase(name)) {
                return op;
            }
        }
        return null;
    }
}
