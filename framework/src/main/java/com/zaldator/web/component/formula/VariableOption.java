package com.zaldator.web.component.formula;

import java.io.Serializable;

/**
 * A variable that a formula may use: its key (as the formula writes it) and its label.
 */
public class VariableOption implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String key;
    private final String label;

    public VariableOption(String key, String label) {
        this.key = key;
        this.label = label;
    }

    public String getKey() {
        return key;
    }

    public String getLabel() {
        return label;
    }
}
