package com.zaldator.core.share.meta.pattern;

import java.io.Serializable;

/** One choice of an options pattern: the stored value and the message code of its label. */
public class OptionItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String value;
    private String label;

    public OptionItem() {
    }

    public OptionItem(String value, String label) {
        this.value = value;
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
