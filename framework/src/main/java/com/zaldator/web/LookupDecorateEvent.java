package com.zaldator.web;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.web.config.LookupAction;

public class LookupDecorateEvent {

    public String getStSearch() {
        throw new UnsupportedOperationException();
    }

    public String getComponentId() {
        throw new UnsupportedOperationException();
    }

    public Object getSource() {
        throw new UnsupportedOperationException();
    }

    public void setSource(SqlTable arg0) {
        throw new UnsupportedOperationException();
    }

    public LookupAction getLookupAction() {
        throw new UnsupportedOperationException();
    }
}
