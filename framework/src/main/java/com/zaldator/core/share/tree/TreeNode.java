package com.zaldator.core.share.tree;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A node of a tree that the web pages show: a key, the text shown (mess) and its message code,
 * whether it is a folder and open, and its children. A node made with a parent hangs itself
 * under that parent. As JSON a node is {key, title, messCode, folder, expanded, children}.
 */
public class TreeNode<T extends TreeNode<T>> implements Serializable {

    private static final long serialVersionUID = 1L;

    private String treeNodeKey;

    private String treeNodeMess;

    private String treeNodeMessCode;

    private boolean folder;

    private boolean open;

    private T parent;

    private final List<T> children = new ArrayList<>();

    public TreeNode() {
    }

    public TreeNode(String treeNodeKey, String treeNodeMess) {
        this.treeNodeKey = treeNodeKey;
        this.treeNodeMess = treeNodeMess;
    }

    public TreeNode(String treeNodeKey, String treeNodeMess, T parent) {
        this(treeNodeKey, treeNodeMess);
        if (parent != null) {
            parent.addChildren(self());
        }
    }

    public String getTreeNodeKey() {
        return treeNodeKey;
    }

    public String getTreeNodeMess() {
        return treeNodeMess;
    }

    public String getTreeNodeMessCode() {
        return treeNodeMessCode;
    }

    public void setTreeNodeMessCode(String treeNodeMessCode) {
        this.treeNodeMessCode = treeNodeMessCode;
    }

    /** A node is a folder when set so or when it has children. */
    public boolean isFolder() {
        return folder || !children.isEmpty();
    }

    public void setFolder(boolean folder) {
        this.folder = folder;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public T getParent() {
        return parent;
    }

    /** Hangs the node under this one, taking it from its former parent. */
    public void addChildren(T child) {
        if (child.getParent() != null) {
            ((TreeNode<T>) child.getParent()).children.remove(child);
        }
        ((TreeNode<T>) child).parent = self();
        children.add(child);
    }

    /** Every node below this one, depth first, parents before their children. */
    public List<T> getAllChild() {
        List<T> all = new ArrayList<>();
        for (T child : children) {
            all.add(child);
            all.addAll(child.getAllChild());
        }
        return all;
    }

    /** The node of that key anywhere below this one, or null. */
    public T getChildByKey(String key) {
        for (T node : getAllChild()) {
            if (key != null && key.equals(node.getTreeNodeKey())) {
                return node;
            }
        }
        return null;
    }

    /** The node and everything below it, as the tree widget reads it. */
    public JSONObject getTreeNodeJSON() {
        JSONObject json = new JSONObject(true);
        json.put("key", treeNodeKey);
        json.put("title", treeNodeMess);
        json.put("messCode", treeNodeMessCode);
        json.put("folder", isFolder());
        json.put("expanded", open);
        if (!children.isEmpty()) {
            JSONArray array = new JSONArray();
            for (T child : children) {
                array.add(child.getTreeNodeJSON());
            }
            json.put("children", array);
        }
        return json;
    }

    /** Takes the node's values, and its children, from the JSON of getTreeNodeJSON. */
    public void getTreeNodeDataFromJSON(JSONObject json) {
        treeNodeKey = json.getString("key");
        treeNodeMess = json.getString("title");
        treeNodeMessCode = json.getString("messCode");
        folder = Boolean.TRUE.equals(json.getBoolean("folder"));
        open = Boolean.TRUE.equals(json.getBoolean("expanded"));
        JSONArray array = json.getJSONArray("children");
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                T child = getTreeNodeInstance();
                child.getTreeNodeDataFromJSON(array.getJSONObject(i));
                addChildren(child);
            }
        }
    }

    /** A new empty node of this tree's kind, for children read from JSON. */
    protected T getTreeNodeInstance() {
        throw new IllegalStateException(getClass().getName() + " must make its own nodes");
    }

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }
}
