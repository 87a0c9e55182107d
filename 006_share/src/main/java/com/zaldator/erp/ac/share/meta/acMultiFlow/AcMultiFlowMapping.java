package com.zaldator.erp.ac.share.meta.acMultiFlow;

public class AcMultiFlowMapping {

    public void setSkipSrcFields(String arg0) {
        throw new UnsupportedOperationException();
    }

    public String getSkipSrcFields() {
        throw new UnsupportedOperationException();
    }

    public String getSrcTableName() {
        throw new UnsupportedOperationException();
    }

    public String getSkipTarFields() {
        throw new UnsupportedOperationException();
    }

    public String getTarTableName() {
        throw new UnsupportedOperationException();
    }

    public void setSkipTarFields(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setSrcTableName(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setTarTableName(String arg0) {
        throw new UnsupportedOperationException();
    }
}
