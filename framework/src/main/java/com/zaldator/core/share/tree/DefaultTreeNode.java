/*
 * Gives tree nodes a checked flag that travels in the node's JSON under the key "selected",
 * written by getTreeNodeJSON and read back by getTreeNodeDataFromJSON, and makes new nodes of this
 * same type through getTreeNodeInstance.
 */
package com.zaldator.core.share.tree;

import com.alibaba.fastjson.JSONObject;

/**
 * A tree node that can be ticked (checked) in the page.
 */
public class DefaultTreeNode extends TreeNode<DefaultTreeNode> {

    private static final long serialVersionUID = 1L;

    private boolean checked;

    public DefaultTreeNode() {
    }

    public DefaultTreeNode(String treeNodeKey, String treeNodeMess) {
        super(treeNodeKey, treeNodeMess);
    }

    public DefaultTreeNode(String treeNodeKey, String treeNodeMess, DefaultTreeNode parent) {
        super(treeNodeKey, treeNodeMess, parent);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /** The key of the parent node; "" at the top. */
    public String getParentNodeKey() {
        return getParent() == null ? "" : getParent().getTreeNodeKey();
    }

    @Override
    public JSONObject getTreeNodeJSON() {
        JSONObject json = super.getTreeNodeJSON();
        // The key must match the one read in getTreeNodeDataFromJSON, or a round trip loses the
        // tick.
        json.put("selected", checked);
        return json;
    }

    @Override
    public void getTreeNodeDataFromJSON(JSONObject json) {
        super.getTreeNodeDataFromJSON(json);
        // A missing or null "selected" reads as unchecked, since Boolean.TRUE.equals(null) is
        // false.
        checked = Boolean.TRUE.equals(json.getBoolean("selected"));
    }

    @Override
    protected DefaultTreeNode getTreeNodeInstance() {
        return new DefaultTreeNode();
    }
}
