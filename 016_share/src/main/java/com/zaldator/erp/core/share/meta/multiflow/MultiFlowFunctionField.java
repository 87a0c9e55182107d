package com.zaldator.erp.core.share.meta.multiflow;

public class MultiFlowFunctionField {

    public String getTableName() {
        throw new UnsupportedOperationException();
    }

    public void setTableName(String arg0) {
        throw new UnsupportedOperationException();
    }

    public Object getFieldName() {
        throw new UnsupportedOperationException();
    }

    public void setFieldName(String arg0) {
        throw new UnsupportedOperationException();
    }

    public String getKey() {
        throw new UnsupportedOperationException();
    }
}
