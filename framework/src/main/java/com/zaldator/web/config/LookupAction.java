package com.zaldator.web.config;

import com.zaldator.core.share.meta.search.StParameter;

public class LookupAction {

    public String getLookupType() {
        throw new UnsupportedOperationException();
    }

    public String getSource() {
        throw new UnsupportedOperationException();
    }

    public int getRowIndex() {
        throw new UnsupportedOperationException();
    }

    public void setSrcTable(String arg0) {
        throw new UnsupportedOperationException();
    }

    public StParameter getParam() {
        throw new UnsupportedOperationException();
    }

    public void setLookupType(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setBeId(long arg0) {
        throw new UnsupportedOperationException();
    }

    public String getFrom() {
        throw new UnsupportedOperationException();
    }

    public void setSrcColumn(String arg0) {
        throw new UnsupportedOperationException();
    }
}
