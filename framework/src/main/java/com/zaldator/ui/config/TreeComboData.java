package com.zaldator.ui.config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The nodes of a tree choice, in the order they were added.
 */
public class TreeComboData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<ZTreeSimpleNode> nodes = new ArrayList<>();

    public void addNode(TreeComboNode node) {
        nodes.add(node instanceof ZTreeSimpleNode ? (ZTreeSimpleNode) node : new ZTreeSimpleNode(node));
    }

    public List<ZTreeSimpleNode> getNode() {
        return nodes;
    }
}
