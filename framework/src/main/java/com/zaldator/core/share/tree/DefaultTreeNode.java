package com.zaldator.core.share.tree;

public class DefaultTreeNode extends TreeNode<DefaultTreeNode> {

    public DefaultTreeNode(String arg0, String arg1, DefaultTreeNode arg2) {
        throw new UnsupportedOperationException();
    }

    public DefaultTreeNode(String arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public String getParentNodeKey() {
        throw new UnsupportedOperationException();
    }

    public boolean isFolder() {
        throw new UnsupportedOperationException();
    }

    public boolean isChecked() {
        throw new UnsupportedOperationException();
    }

    public void setTreeNodeMessCode(String arg0) {
        throw new UnsupportedOperationException();
    }

    public String getTreeNodeMess() {
        throw new UnsupportedOperationException();
    }

    public void setChecked(boolean arg0) {
        throw new UnsupportedOperationException();
    }

}
