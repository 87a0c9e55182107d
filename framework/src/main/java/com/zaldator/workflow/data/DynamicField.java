package com.zaldator.workflow.data;

public class DynamicField {

    public DynamicField(String arg0, String arg1, String arg2) {
        throw new UnsupportedOperationException();
    }

    public void setValue(boolean arg0) {
        throw new UnsupportedOperationException();
    }
}
