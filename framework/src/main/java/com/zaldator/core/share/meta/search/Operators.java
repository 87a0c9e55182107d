package com.zaldator.core.share.meta.search;

public enum Operators {
    LARGEROREQUAL, IN, UNEQUAL, EQUAL, LESSOREQUAL, LESSTHAN, NOTIN, LARGERTHAN, CONTAINS;

    public String getValue() {
        throw new UnsupportedOperationException();
    }

    public static Object getOperator(String arg0) {
        throw new UnsupportedOperationException();
    }
}
