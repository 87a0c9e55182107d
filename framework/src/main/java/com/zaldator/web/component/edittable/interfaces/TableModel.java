package com.zaldator.web.component.edittable.interfaces;

public class TableModel {

    public int getRowIndex(String arg0) {
        throw new UnsupportedOperationException();
    }
}
