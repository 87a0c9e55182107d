package com.zaldator.erp.ac.share.server.batchgenjlfield;

import com.zaldator.core.share.meta.dd.DdColumn;

public class BatchGenJlUpdateField {

    public void setKey(String arg0) {
        throw new UnsupportedOperationException();
    }

    public String getFieldType() {
        throw new UnsupportedOperationException();
    }

    public void setFieldType(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setFieldName(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setUpdateNeed(boolean arg0) {
        throw new UnsupportedOperationException();
    }

    public void setFieldPattern(String arg0) {
        throw new UnsupportedOperationException();
    }

    public DdColumn getDdColumn() {
        throw new UnsupportedOperationException();
    }

    public void setDfValue(String arg0) {
        throw new UnsupportedOperationException();
    }

    public String getFieldName() {
        throw new UnsupportedOperationException();
    }

    public boolean isUpdateNeed() {
        throw new UnsupportedOperationException();
    }

    public void setDdColumn(DdColumn arg0) {
        throw new UnsupportedOperationException();
    }

    public String getFieldPattern() {
        throw new UnsupportedOperationException();
    }

    public Object getDfValue() {
        throw new UnsupportedOperationException();
    }
}
