package com.zaldator.core.share.menu;

import java.util.List;

public class UDFMenuTreeNode {

    public String getTreeNodeKey() {
        throw new UnsupportedOperationException();
    }

    public List<UDFMenuTreeNode> getChildren() {
        throw new UnsupportedOperationException();
    }

    public String getRelateModule() {
        throw new UnsupportedOperationException();
    }
}
