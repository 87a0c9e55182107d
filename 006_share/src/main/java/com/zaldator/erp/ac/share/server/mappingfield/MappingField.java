package com.zaldator.erp.ac.share.server.mappingfield;

public class MappingField {

    public void setKey(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setTargetTable(String arg0) {
        throw new UnsupportedOperationException();
    }

    public String getFieldType() {
        throw new UnsupportedOperationException();
    }

    public void setFieldType(String arg0) {
        throw new UnsupportedOperationException();
    }

    public String getTargetField() {
        throw new UnsupportedOperationException();
    }

    public void setFieldName(String arg0) {
        throw new UnsupportedOperationException();
    }

    public String getTargetValue() {
        throw new UnsupportedOperationException();
    }

    public Object getTargetTable() {
        throw new UnsupportedOperationException();
    }

    public void setFieldPattern(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setDfValue(String arg0) {
        throw new UnsupportedOperationException();
    }

    public String getFieldName() {
        throw new UnsupportedOperationException();
    }

    public void setTargetValue(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setTargetField(String arg0) {
        throw new UnsupportedOperationException();
    }

    public String getDfValue() {
        throw new UnsupportedOperationException();
    }
}
