package com.zaldator.web.component.lookup;

import com.zaldator.core.share.meta.search.StLookupDto;

import javax.faces.component.UIInput;

public class LookupField extends UIInput {

    public void setLookupDto(StLookupDto arg0) {
        throw new UnsupportedOperationException();
    }

    public StLookupDto getLookupDto() {
        throw new UnsupportedOperationException();
    }

    public String getLookupType() {
        throw new UnsupportedOperationException();
    }

    public Object getRequestData() {
        throw new UnsupportedOperationException();
    }

    public void setLookupType(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setRequired(boolean arg0) {
        throw new UnsupportedOperationException();
    }

    public Object getSubmittedDto() {
        throw new UnsupportedOperationException();
    }
}
