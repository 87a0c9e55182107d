package com.zaldator.ui.config;

import java.io.Serializable;
import java.util.List;

public class TreeComboData implements Serializable {

    public void addNode(TreeComboNode arg0) {
        throw new UnsupportedOperationException();
    }

    public List<ZTreeSimpleNode> getNode() {
        throw new UnsupportedOperationException();
    }
}
