package com.zaldator.workflow.data;

import java.io.Serializable;

/**
 * A field added to a workflow form at run time: its key, its input type, its label (a message
 * code) and its value.
 */
public class DynamicField implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String key;
    private final String type;
    private final String mess;
    private Object value;

    public DynamicField(String key, String type, String mess) {
        this.key = key;
        this.type = type;
        this.mess = mess;
    }

    public String getKey() {
        return key;
    }

    public String getType() {
        return type;
    }

    public String getMess() {
        return mess;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }
}
