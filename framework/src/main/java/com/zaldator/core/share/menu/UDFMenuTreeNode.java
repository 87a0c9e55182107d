package com.zaldator.core.share.menu;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A node of the menu tree with the screen it relates to, the menu code that opens a module ("" for a folder). */
public class UDFMenuTreeNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String treeNodeKey;
    private final String relateModule;
    private final List<UDFMenuTreeNode> children = new ArrayList<>();

    public UDFMenuTreeNode(String treeNodeKey, String relateModule) {
        this.treeNodeKey = treeNodeKey;
        this.relateModule = relateModule;
    }

    public String getTreeNodeKey() {
        return treeNodeKey;
    }

    public String getRelateModule() {
        return relateModule;
    }

    public List<UDFMenuTreeNode> getChildren() {
        return children;
    }
}
