package com.zaldator.web.component.edittable.entity;

public class UpdateColumn {

    public Object getColValue() {
        throw new UnsupportedOperationException();
    }

    public String getColName() {
        throw new UnsupportedOperationException();
    }
}
