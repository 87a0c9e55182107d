package com.zaldator.core.share.tree;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

public class TreeNode<T extends TreeNode<T>> {

    public TreeNode(String arg0, String arg1, T arg2) {
        throw new UnsupportedOperationException();
    }

    public TreeNode(String arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public TreeNode() {
    }

    public void setFolder(boolean arg0) {
        throw new UnsupportedOperationException();
    }

    public String getTreeNodeKey() {
        throw new UnsupportedOperationException();
    }

    public JSONObject getTreeNodeJSON() {
        throw new UnsupportedOperationException();
    }

    public T getChildByKey(String arg0) {
        throw new UnsupportedOperationException();
    }

    public List<T> getAllChild() {
        throw new UnsupportedOperationException();
    }

    public void getTreeNodeDataFromJSON(JSONObject arg0) {
        throw new UnsupportedOperationException();
    }

    public String getTreeNodeMessCode() {
        throw new UnsupportedOperationException();
    }

    protected T getTreeNodeInstance() {
        throw new UnsupportedOperationException();
    }

    public void setOpen(boolean arg0) {
        throw new UnsupportedOperationException();
    }

    public void addChildren(T arg0) {
        throw new UnsupportedOperationException();
    }
}
