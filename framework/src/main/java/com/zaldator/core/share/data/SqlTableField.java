package com.zaldator.core.share.data;

import java.io.Serializable;

public class SqlTableField {

    public SqlTableField(String arg0, Class<?> arg1) {
        throw new UnsupportedOperationException();
    }

    public SqlTableField() {
    }

    public SqlClassType getClassType() {
        throw new UnsupportedOperationException();
    }

    public String getName() {
        throw new UnsupportedOperationException();
    }

    public void setName(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setFieldClassName(String arg0) {
        throw new UnsupportedOperationException();
    }

    public Class<?> getFieldClass() {
        throw new UnsupportedOperationException();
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
