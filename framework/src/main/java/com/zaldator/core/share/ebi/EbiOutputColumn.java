package com.zaldator.core.share.ebi;

public class EbiOutputColumn {

    public void setIdField(boolean arg0) {
        throw new UnsupportedOperationException();
    }

    public void setMessCode(String arg0) {
        throw new UnsupportedOperationException();
    }

    public String getQueryAlias() {
        throw new UnsupportedOperationException();
    }
}
