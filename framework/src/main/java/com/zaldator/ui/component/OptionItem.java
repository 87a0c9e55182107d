package com.zaldator.ui.component;

import java.io.Serializable;

/**
 * An option of a choice: the value it stands for and its label.
 */
public class OptionItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String label;
    private Serializable value;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Serializable getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = (Serializable) value;
    }
}
