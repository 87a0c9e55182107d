package com.zaldator.ui.config;

import java.io.Serializable;

/**
 * A node of a tree choice: its key, the key of its parent, its label and the value it stands
 * for (null for a folder).
 */
public class TreeComboNode implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String key;
    protected String parentKey;
    protected String name;
    protected Object value;

    public TreeComboNode() {
    }

    public TreeComboNode(String key, String parentKey, String name, String value) {
        this.key = key;
        this.parentKey = parentKey;
        this.name = name;
        this.value = value;
    }

    public String getParentKey() {
        return parentKey;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
