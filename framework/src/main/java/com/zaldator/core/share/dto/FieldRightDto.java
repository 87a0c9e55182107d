package com.zaldator.core.share.dto;

public class FieldRightDto {

    public String getTableName() {
        throw new UnsupportedOperationException();
    }

    public FieldRight getFieldRight() {
        throw new UnsupportedOperationException();
    }

    public String getColumnName() {
        throw new UnsupportedOperationException();
    }
}
