package com.zaldator.core.share.data;

import java.io.Serializable;

public class SqlTableField {

    private String name;
    private Class<?> fieldClass;

    public SqlTableField(String arg0, Class<?> arg1) {
        this.name = arg0;
        this.fieldClass = arg1;
    }

    public SqlTableField() {
    }

    public SqlClassType getClassType() {
        throw new UnsupportedOperationException();
    }

    public String getName() {
        return name;
    }

    public void setName(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setFieldClassName(String arg0) {
        throw new UnsupportedOperationException();
    }

    public Class<?> getFieldClass() {
        return fieldClass;
    }

    public void setFieldClass(Class<? extends Serializable> arg0) {
        throw new UnsupportedOperationException();
    }

    public SqlTableField getCopy() {
        throw new UnsupportedOperationException();
    }

    public String getFieldClassName() {
        throw new UnsupportedOperationException();
    }

    public void setClassType(Object arg0) {
        throw new UnsupportedOperationException();
    }
}
