package com.zaldator.erp.ac.share.meta.jlConf;

public class JlConfMapping {

    public void setDefValue(String arg0) {
        throw new UnsupportedOperationException();
    }

    public String getFieldName() {
        throw new UnsupportedOperationException();
    }

    public String getMappingField() {
        throw new UnsupportedOperationException();
    }

    public Object getFieldType() {
        throw new UnsupportedOperationException();
    }

    public void setFieldType(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setFieldName(String arg0) {
        throw new UnsupportedOperationException();
    }

    public String getDefValue() {
        throw new UnsupportedOperationException();
    }

    public void setMappingField(String arg0) {
        throw new UnsupportedOperationException();
    }

    public boolean isAutoMapping() {
        throw new UnsupportedOperationException();
    }

    public void setAutoMapping(boolean arg0) {
        throw new UnsupportedOperationException();
    }
}
