package com.zaldator.core.share.data.ireport;

import java.util.Set;

public class SubReportStru {

    public void setSrcFields(String[] arg0) {
        throw new UnsupportedOperationException();
    }

    public Set<String> getTables() {
        throw new UnsupportedOperationException();
    }

    public void setTarFields(String[] arg0) {
        throw new UnsupportedOperationException();
    }

    public void setSrcName(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setTarName(String arg0) {
        throw new UnsupportedOperationException();
    }
}
