package com.zaldator.bean.view.module.query;

import java.util.Set;

public class ColSelectResult {

    public void setRowIndex(int arg0) {
        throw new UnsupportedOperationException();
    }

    public int getRowIndex() {
        throw new UnsupportedOperationException();
    }

    public void setCols(Set<String> arg0) {
        throw new UnsupportedOperationException();
    }

    public Set<String> getCols() {
        throw new UnsupportedOperationException();
    }
}
