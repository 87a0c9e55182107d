package com.zaldator.ui.config;

/**
 * A node of a tree choice as the client tree takes it.
 */
public class ZTreeSimpleNode extends TreeComboNode {

    private static final long serialVersionUID = 1L;

    public ZTreeSimpleNode() {
    }

    public ZTreeSimpleNode(TreeComboNode node) {
        super(node.key, node.parentKey, node.name, node.value == null ? null : node.value.toString());
    }

    public String getKey() {
        return key;
    }

    public void setName(String name) {
        this.name = name;
    }
}
